/*
 * Holds a user preset's design settings as serializable data, mapping snake_case keys to Kotlin
 * properties.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property lacks a default, so decoding fails when any field is missing; nested types must
 * be serializable too.
 */
@Serializable
data class UserPresetDesignToken(
    @SerialName("border_radius") val borderRadius: BorderRadiusType,
    @SerialName("border_width") val borderWidth: BorderWidthType,
    @SerialName("spacing_base") val spacingBase: Int,
    val theme: String,
    val colors: UserPresetDesignColors
)
