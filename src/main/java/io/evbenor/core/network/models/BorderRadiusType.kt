/*
 * Enumerates border radius styles; each constant serializes under its lowercase @SerialName, for
 * example EXTRA_ROUNDED as "extra-rounded".
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BorderRadiusType {
    @SerialName("rounded")
    ROUNDED,

    @SerialName("sharp")
    SHARP,

    @SerialName("extra-rounded")
    EXTRA_ROUNDED,

    @SerialName("circular")
    CIRCULAR
}
