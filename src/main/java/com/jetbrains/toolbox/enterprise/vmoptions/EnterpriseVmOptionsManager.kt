/*
 * Both methods edit the tool's .vmoptions file through VmOptionsManager.edit and return early when
 * the tool has no such path. applyVmOptions writes the predefined system options first, then the
 * organisation's options by mode. It then records vmOptionsV2's full list in a copy of the tool
 * instance. The options written and the list recorded come from separate parameters.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * Writes an organisation's VM options into a tool's .vmoptions file.
 */
class EnterpriseVmOptionsManager(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
) {
    /** Writes the system properties every managed tool carries. */
    suspend fun setPredefinedVmOptions(toolInstance: ToolInstance, configPath: Path) {
        val vmOptionsPath = toolInstance.vmoptionsPath ?: return
        vmOptionsManager.edit(vmOptionsPath) {
            predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath).forEach { applyVmOption(it) }
        }
    }

    /**
     * Adds or removes [userSpecifiedVmOptionsText] as their provision modes say, with the
     * predefined options, and records the organisation's full list in the tool instance.
     */
    suspend fun applyVmOptions(
        toolInstance: ToolInstance,
        userSpecifiedVmOptionsText: List<EnterpriseVmOption>,
        vmOptionsV2: VmOptionsV2,
        sharedConfigPath: Path,
    ): ToolInstance {
        // With no vmoptions path, the instance comes back unchanged and nothing is recorded.
        val vmOptionsPath = toolInstance.vmoptionsPath ?: return toolInstance
        vmOptionsManager.edit(vmOptionsPath) {
            predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, sharedConfigPath).forEach { applyVmOption(it) }
            userSpecifiedVmOptionsText.forEach {
                // UNKNOWN options are neither added nor removed, but they still appear in the
                // recorded list if vmOptionsV2 holds them.
                when (it.provisionMode) {
                    ProvisionMode.ADD_ONCE, ProvisionMode.ADD_PERMANENTLY -> applyVmOption(it.option)
                    ProvisionMode.REMOVE_ONCE, ProvisionMode.REMOVE_PERMANENTLY -> removeVmOption(it.option)
                    ProvisionMode.UNKNOWN -> {}
                }
            }
        }
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptionsV2.enterpriseVmOptions)
    }
}
