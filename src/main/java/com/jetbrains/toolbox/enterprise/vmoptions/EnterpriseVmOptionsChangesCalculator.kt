/*
 * Decides which enterprise VM options still need work in a tool instance's vmoptions file.
 * calculateChanges loads the file's current options through VmOptionsManager and runs the incoming
 * options through the preprocessor, along with those recorded on the channel's enterprise
 * settings. It then keeps only the options that shouldApplyVmOption or shouldRemoveVmOption
 * approve for their provision mode. It separately checks whether each predefined system option is
 * present, and folds both outcomes into a Result.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsChangesCalculator(
    private val vmOptionsManager: VmOptionsManager,
    private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
    private val vmOptionsPreprocessor: EnterpriseVmOptionsPreprocessor
) {
    /**
     * ChangesInPredefinedOptions carries the string form of each predefined option missing from
     * the file, and Changes carries the enterprise options that need action.
     */
    sealed class Result {
        data object MissingVmOptionsFile : Result()
        data object NoChanges : Result()
        data class ChangesInPredefinedOptions(val vmOptions: List<String>) : Result()
        data class Changes(val vmOptions: List<EnterpriseVmOption>) : Result()
    }

    suspend fun calculateChanges(
        toolInstance: ToolInstance,
        enterpriseVmOptions: VmOptionsV2,
        configPath: Path
    ): Result {
        // Without a known vmoptions location there is nothing to compare against, so the
        // calculation stops before any file is read.
        val vmOptionsPath = toolInstance.vmoptionsPath
        if (vmOptionsPath == null) {
            Logger.warn(
                "Can't calculate VM options changes. VM options file location can not be determined " +
                        "for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}"
            )
            return Result.MissingVmOptionsFile
        }

        Logger.info("Filtering out TBE VM options to apply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")
        val vmOptionsProvider = vmOptionsManager.createProvider(vmOptionsPath)
        val existingVmOptions = vmOptionsProvider.options
        val enterprise = toolInstance.channel.enterprise
        // These are the options recorded as already provisioned. A channel without enterprise data
        // counts as having none, so every add is treated as not yet recorded.
        val existingEnterpriseVmOptions = enterprise?.enterpriseVmOptions ?: emptyList()
        val processedEnterpriseVmOptions = vmOptionsPreprocessor.process(
            enterpriseVmOptions.enterpriseVmOptions,
            existingVmOptions,
            existingEnterpriseVmOptions
        )

        val enterpriseVmOptionsChanges = processedEnterpriseVmOptions.filter { enterpriseVmOption ->
            when (enterpriseVmOption.provisionMode) {
                ProvisionMode.ADD_ONCE,
                ProvisionMode.ADD_PERMANENTLY -> shouldApplyVmOption(
                    enterpriseVmOptionToAdd = enterpriseVmOption,
                    existingVmOptions = existingVmOptions,
                    existingEnterpriseVmOptions = existingEnterpriseVmOptions
                )

                ProvisionMode.REMOVE_ONCE,
                ProvisionMode.REMOVE_PERMANENTLY -> shouldRemoveVmOption(
                    enterpriseVmOptionToRemove = enterpriseVmOption,
                    existingVmOptions = existingVmOptions,
                    existingEnterpriseVmOptions = existingEnterpriseVmOptions
                )

                // An option with an unrecognised mode is dropped rather than applied or removed.
                ProvisionMode.UNKNOWN -> false
            }
        }

        val unappliedPredefinedVmOptions = mutableListOf<String>()
        val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
        for (predefinedVmOption in predefinedVmOptions) {
            // The check uses contains, meaning equals against each option in the file, not
            // isSameAs as the add check does.
            if (!existingVmOptions.contains(predefinedVmOption)) {
                unappliedPredefinedVmOptions.add(predefinedVmOption.toString())
            }
        }

        // A predefined-only result is returned only when no enterprise option needs action. If
        // both kinds exist, Changes is returned and the list of missing predefined options is
        // discarded.
        if (enterpriseVmOptionsChanges.isEmpty()) {
            return if (unappliedPredefinedVmOptions.isNotEmpty()) {
                Result.ChangesInPredefinedOptions(unappliedPredefinedVmOptions)
            } else {
                Result.NoChanges
            }
        }

        return Result.Changes(enterpriseVmOptionsChanges)
    }

    private fun shouldApplyVmOption(
        enterpriseVmOptionToAdd: EnterpriseVmOption,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): Boolean {
        val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.option.value)
        // isSameAs finds the file entry that corresponds to the parsed option, while the lookup in
        // the recorded list requires full equality with the incoming enterprise option.
        val existingVmOption = existingVmOptions.firstOrNull { it.isSameAs(vmOption) }
        val existingEnterpriseVmOption = existingEnterpriseVmOptions.firstOrNull { it == enterpriseVmOptionToAdd }

        // For example, a non-forced option that is recorded and present in the file with a
        // user-edited value yields false, so the edit is kept. A forced mode yields true as long
        // as the values differ.
        return if (existingVmOption == null) {
            // Option is absent from the file: apply it if forced or not yet recorded as applied.
            enterpriseVmOptionToAdd.provisionMode.isForced || existingEnterpriseVmOption == null || enterpriseVmOptionToAdd != existingEnterpriseVmOption
        } else {
            // Option is present in the file: apply only if its value differs and it is forced or not yet recorded.
            vmOption.value != existingVmOption.value && (enterpriseVmOptionToAdd.provisionMode.isForced || enterpriseVmOptionToAdd != existingEnterpriseVmOption)
        }
    }

    /**
     * A removal is needed only while the file still holds a matching entry, and then only if the
     * mode is forced or the option is not yet recorded.
     */
    private fun shouldRemoveVmOption(
        enterpriseVmOptionToRemove: EnterpriseVmOption,
        existingVmOptions: List<VmOption>,
        existingEnterpriseVmOptions: List<EnterpriseVmOption>,
    ): Boolean {
        // Matching is by text prefix, so a value of -Xmx matches an existing -Xmx2g, as well as
        // any longer option that starts with those characters.
        val existingVmOption = existingVmOptions.any { it.toString().startsWith(enterpriseVmOptionToRemove.option.value) }
        return existingVmOption && (enterpriseVmOptionToRemove.provisionMode.isForced || !existingEnterpriseVmOptions.contains(enterpriseVmOptionToRemove))
    }
}
