/*
 * The three stage states, decoded by enum name from server JSON.
 */
package io.evbenor.core.controllers

import kotlinx.serialization.Serializable

@Serializable
enum class StageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ON_STAGE,
}
