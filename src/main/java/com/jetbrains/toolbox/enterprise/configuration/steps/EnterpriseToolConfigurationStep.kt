/*
 * Contract for one enterprise configuration step: execute returns the updated tool instance, and
 * displayName defaults to a generic label.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterpriseToolConfigurationStep {
    val displayName: LocalizableString
        get() = trl("Configuring…")

    suspend fun execute(toolInstance: ToolInstance): ToolInstance
}
