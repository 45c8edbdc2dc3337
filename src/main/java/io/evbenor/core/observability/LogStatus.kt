package io.evbenor.core.observability

/**
 * Constants follow the push lifecycle: NONE, then PROCESSIGN, then PUSHED.
 */
enum class LogStatus {
    NONE,
    PROCESSIGN, // Being pushed
    PUSHED, // Done pushing
}
