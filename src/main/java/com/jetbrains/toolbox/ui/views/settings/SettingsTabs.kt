/*
 * Enumerates the settings tabs, with ordinal zero for Settings and one for About.
 */
package com.jetbrains.toolbox.ui.views.settings

enum class SettingsTabs {
  Settings,
  About,
  ;
}
