/*
 * Waitlist states from none through waiting to accepted or rejected.
 */
package io.evbenor.core.models

enum class WaitListStatus {
    NONE,
    WAITING,
    ACCEPTED,
    REJECTED,
}
