/*
 * Applies enterprise configuration to a tool instance. It first makes sure the channel carries an
 * EnterpriseChannelExtension, then passes the instance through every step in list order and
 * returns the last step's output. The display name is a fixed localized progress message that
 * never changes.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

class EnterpriseMultistepToolConfigurator(private val steps: List<EnterpriseToolConfigurationStep>) : ToolReconfigurator {
  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration\u2026"))

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
    Logger.info("Begin TBE multistep configuration for $toolName. Number of steps=${steps.size}")
    // The marker is added only when absent, so running this again does not stack duplicate channel
    // extensions.
    val channel = if (toolInstance.channel.extensions.any { it is EnterpriseChannelExtension }) {
      toolInstance.channel
    } else toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
    var acc = toolInstance.copy(channel = channel)
    // Each step gets the previous step's result; with an empty list, the marked instance is
    // returned as is.
    for (step in steps) {
      Logger.info("Executing ${step.displayName.rawValue} step for $toolName")
      acc = step.execute(acc)
    }
    Logger.info("Finish TBE multistep configuration for $toolName")
    return acc
  }
}
