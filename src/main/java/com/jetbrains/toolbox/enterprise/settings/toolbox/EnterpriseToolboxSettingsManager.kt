/*
 * Extends the enterprise settings provider with applySettings, which accepts an
 * EnterpriseToolboxSettings value to apply.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider

interface EnterpriseToolboxSettingsManager : EnterpriseToolboxSettingsProvider {
    fun applySettings(enterpriseToolboxSettings: EnterpriseToolboxSettings)
}
