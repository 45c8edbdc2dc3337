/*
 * An empty type carrying no fields or methods at all.
 */
package io.evbenor.core.models

class DyteJoinedMeetingParticipant
