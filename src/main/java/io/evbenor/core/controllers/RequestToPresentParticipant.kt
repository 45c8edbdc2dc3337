/*
 * An empty marker type with no state or behaviour.
 */
package io.evbenor.core.controllers

class RequestToPresentParticipant
