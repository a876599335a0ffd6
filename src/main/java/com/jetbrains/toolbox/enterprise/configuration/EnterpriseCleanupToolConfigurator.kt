/*
 * Removes enterprise configuration from a tool instance. When the channel or the tool carries an
 * enterprise extension, it runs each configured step in list order, feeding each step the instance
 * the previous one returned. It then returns that result with the enterprise extensions dropped.
 * Instances with neither marker come back unchanged, and no step runs for them.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.tinylog.kotlin.Logger

class EnterpriseCleanupToolConfigurator(
  private val steps: List<EnterpriseToolConfigurationStep>,
) : ToolReconfigurator {
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    // Either marker is enough, so a channel extension alone triggers cleanup even when the tool
    // has none.
    val isEnterprise = toolInstance.channel.enterprise != null || toolInstance.tool.enterpriseExtension != null
    if (!isEnterprise) return toolInstance

    val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)
    Logger.info("Begin TBE multistep cleanup configuration for $toolName. Number of steps=${steps.size}")
    var acc = toolInstance
    // Step order in the list matters, because each step builds on the previous step's result.
    for (step in steps) {
      acc = step.execute(acc)
    }
    Logger.info("Finish TBE multistep cleanup configuration for $toolName")
    // The result is built from the steps' output, with every
    // enterprise extension removed from both channel and tool.
    return acc.copy(
      channel = acc.channel.copy(extensions = acc.channel.extensions.filter { it !is EnterpriseChannelExtension }),
      tool = acc.tool.copy(extensions = acc.tool.extensions.filter { it !is EnterpriseToolExtension }),
    )
  }
}
