/*
 * Models enterprise changes to tools as a closed set of cases: an Update carrying VM option and
 * plugin settings, or Clearing, which carries no data.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption

sealed class EnterpriseToolUpdates {
  /**
   * Every list defaults to null, so a caller sets only the categories it has; the immediate-update
   * flag defaults to false.
   */
  data class Update(val vmOptions: List<EnterpriseVmOption>? = null, val predefinedVmOptions: List<String>? = null,
    val disabledPlugins: List<EnterpriseSetting>? = null, val notDisabledPlugins: List<EnterpriseSetting>? = null,
    val requiredPlugins: List<EnterpriseRequiredPluginSetting>? = null,
    val doesContainImmediateDisabledPluginsUpdate: Boolean = false,
  ) : EnterpriseToolUpdates()

  data object Clearing : EnterpriseToolUpdates()
}
