/*
 * Wraps SVG bytes and an icon type and compares icons by byte content, not by array identity.
 */
package com.jetbrains.toolbox.api.core.ui.icons

class SvgIcon(
    val bytes: ByteArray,
    val type: IconType = IconType.Default
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as SvgIcon

        // contentEquals checks each element, while == on arrays would only compare references.
        return bytes.contentEquals(other.bytes) && type == other.type
    }

    override fun hashCode(): Int {
        var result = bytes.contentHashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    enum class IconType {
        Masked,
        Default;
    }
}
