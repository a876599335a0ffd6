/*
 * Pairs a screen with the title it had in navigation history.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString

data class ScreenWithTitle(
  val screen: Screen,
  val title: LocalizableString,
)
