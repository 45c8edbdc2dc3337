/*
 * Enumerates three border widths, each serialized under its lowercase @SerialName such as "thin".
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BorderWidthType {
    @SerialName("none")
    NONE,

    @SerialName("thin")
    THIN,

    @SerialName("fat")
    FAT
}
