/*
 * A type with no members, state or behaviour of its own.
 */
package io.evbenor.core.feat

class DytePlugin
