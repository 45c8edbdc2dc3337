/*
 * Meeting details served at "/meeting"; Controller.init reads all three fields.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class MeetingData(
    val title: String,
    val organizationId: String,
    val roomName: String
)
