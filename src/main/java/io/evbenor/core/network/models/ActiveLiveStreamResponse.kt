/*
 * Decodes a response whose "data" field holds one LiveStreamData object.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ActiveLiveStreamResponse(
    val data: LiveStreamData
)
