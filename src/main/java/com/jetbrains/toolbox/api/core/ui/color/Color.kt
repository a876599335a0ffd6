package com.jetbrains.toolbox.api.core.ui.color

/**
 * A color as four channels from 0 to 1.
 */
data class Color(
    val red: Float,
    val green: Float,
    val blue: Float,
    val alpha: Float = 1f
)
