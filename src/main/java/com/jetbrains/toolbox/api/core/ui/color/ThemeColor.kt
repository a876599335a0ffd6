/*
 * Holds one Color for the light theme and one for the dark theme, with equality and hashing over
 * both fields, so equal pairs can serve as map or set keys.
 */
package com.jetbrains.toolbox.api.core.ui.color

class ThemeColor(
    val lightThemeColor: Color,
    val darkThemeColor: Color
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ThemeColor

        if (lightThemeColor != other.lightThemeColor) return false
        if (darkThemeColor != other.darkThemeColor) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lightThemeColor.hashCode()
        result = 31 * result + darkThemeColor.hashCode()
        return result
    }
}
