/*
 * A user asking to join stage; also the accept and reject request body.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.Serializable

@Serializable
data class LiveStreamStageRequestPeer(val userId: String)
