package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.remoteDev.SettingsSection
import com.jetbrains.toolbox.api.remoteDev.TabDefinition

/**
 * The tabs of an environment's page and the sections of its settings.
 */
data class ViewContentConfig(val tabs: List<TabDefinition>, val availableSettings: Set<SettingsSection>)
