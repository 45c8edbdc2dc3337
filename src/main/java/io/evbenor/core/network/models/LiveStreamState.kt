/*
 * Live-stream states, decoded by enum name from server answers.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
enum class LiveStreamState {
    OFFLINE,
    LIVE,
    STOPPED,
}
