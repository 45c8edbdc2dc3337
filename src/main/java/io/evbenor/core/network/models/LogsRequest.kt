/*
 * Body of a log push: the organization and room, then the batch of entries.
 */
package io.evbenor.core.network.models

import io.evbenor.core.observability.DyteLog
import kotlinx.serialization.Serializable

@Serializable
data class LogsRequest(
    val organizationId: String,
    val roomName: String,
    val logs: List<DyteLog>
)
