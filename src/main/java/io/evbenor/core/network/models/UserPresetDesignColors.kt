/*
 * Three colour strings, brand, background and text, serializable to JSON.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserPresetDesignColors(
    val brand: String,
    val background: String,
    val text: String
)
