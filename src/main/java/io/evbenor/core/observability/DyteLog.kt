/*
 * Serializable record of one log entry; its status can change after creation.
 */
package io.evbenor.core.observability

import kotlinx.serialization.Serializable

@Serializable
data class DyteLog(
    val id: Int,
    val message: String,
    val loggedAt: String,
    var status: LogStatus,
    val logSeverity: LogSeverity,
)
