/*
 * Exposes enterprise Toolbox settings as an observable state flow, possibly null.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.coroutines.flow.StateFlow

interface EnterpriseToolboxSettingsProvider {
  val settings: StateFlow<EnterpriseToolboxSettings?>
}
