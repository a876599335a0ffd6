/*
 * Serializable hex color; when opacity is omitted it defaults to 1, fully opaque.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
class Color(
    val hex: String,
    val opacity: Float = 1f,
)
