/*
 * Pairs a foreground and a background ThemeColor, with equality and hashing based on both fields
 * so equal pairs compare and hash alike.
 */
package com.jetbrains.toolbox.api.core.ui.color

class StateColor(
    val foregroundColor: ThemeColor,
    val backgroundColor: ThemeColor
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StateColor

        if (foregroundColor != other.foregroundColor) return false
        if (backgroundColor != other.backgroundColor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = foregroundColor.hashCode()
        // The 31-multiplier combination depends on order, so swapping foreground and background
        // usually changes the hash.
        result = 31 * result + backgroundColor.hashCode()
        return result
    }
}
