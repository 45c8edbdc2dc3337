package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * liveStreamUrl is null while nothing is being streamed.
 */
@Serializable
data class LiveStreamData(
    val liveStreamUrl: String?,
    val state: LiveStreamState
)
