/*
 * Timed span keyed by id; endedAt defaults to -1.
 */
package io.evbenor.core.observability

data class DyteTrace(
    val id: String,
    val startedAt: Long,

    var endedAt: Long = -1,
    var isProcessed: Boolean = false,
)
