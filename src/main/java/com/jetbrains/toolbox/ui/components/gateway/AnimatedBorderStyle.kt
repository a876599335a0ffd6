/*
 * Lists two values, Dynamic and Symmetrical, for an animated border style.
 */
package com.jetbrains.toolbox.ui.components.gateway

enum class AnimatedBorderStyle {
  Dynamic,
  Symmetrical
}
