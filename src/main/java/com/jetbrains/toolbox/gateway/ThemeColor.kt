/*
 * Holds one color for light and one for dark themes, serializable together.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
class ThemeColor(val light: Color, val dark: Color)
