/*
 * Undoes enterprise VM option changes in an IntelliJ tool's vmoptions file, then returns the
 * instance without its enterprise VM option settings. Each enterprise option is parsed and
 * removed, and so is every predefined system property name, all inside one vmOptionsManager.edit
 * block. Non-IntelliJ tools are only stripped, and instances without enterprise VM options are
 * returned unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance

internal class EnterpriseVmOptionsCleanupStep(
  private val vmOptionsManager: VmOptionsManager,
  private val enterprisePredefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider
) : EnterpriseToolConfigurationStep {

  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    val enterpriseModule = toolInstance.channel.enterprise ?: return toolInstance
    // A null option list means nothing was applied, so the instance is returned without stripping.
    val enterpriseVmOptions = enterpriseModule.enterpriseVmOptions ?: return toolInstance
    if (toolInstance.channel.intellij == null) {
      return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)
    }

    // Xmx entries are filtered out, so the heap size line stays in the file after cleanup.
    val enterpriseVmOptionsToRemove = enterpriseVmOptions.map { VmOption.createVmOption(it.option.value) }.filterNot { it is VmOption.Xmx }
    // With no vmoptions path the file is left alone, but the settings are still stripped below.
    toolInstance.vmoptionsPath?.let { vmoptionsPath ->
      vmOptionsManager.edit(vmoptionsPath) {
        enterpriseVmOptionsToRemove.forEach(this::removeVmOption)
        // Predefined system properties are removed whether or not they appear in
        // enterpriseVmOptions.
        enterprisePredefinedVmOptionsProvider.getPredefinedSystemVmOptionsNames().forEach(this::removeSystemProperty)
      }
    }

    return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)
  }
}
