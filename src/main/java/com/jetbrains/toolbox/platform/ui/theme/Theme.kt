package com.jetbrains.toolbox.platform.ui.theme

/** The light or dark look that images are resolved for. */
interface Theme {
  val isDark: Boolean
}
