/*
 * A user on stage, decoded from JSON with one userId field.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.Serializable

@Serializable
data class LiveStreamStagePeer(val userId: String)
