/*
 * Severity levels a log entry can carry, named as lowercase constants.
 */
package io.evbenor.core.observability

enum class LogSeverity {
    info,
    error,
    debug,
    log,
    warn,
}
