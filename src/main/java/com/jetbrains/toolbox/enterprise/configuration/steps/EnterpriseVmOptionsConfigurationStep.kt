/*
 * Applies enterprise VM options to one tool instance, choosing what to do from the precomputed
 * change result. The step does nothing when no shared config path is loaded. It writes predefined
 * options or full options through EnterpriseVmOptionsManager, or only records the state on the
 * instance through EnterpriseToolInstanceUpdater. Write failures are logged and never thrown, but
 * coroutine cancellation still propagates.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsConfigurationStep(
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val vmOptions: VmOptionsV2,
  private val vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
) : EnterpriseToolConfigurationStep {

  override val displayName: LocalizableString = trl("Applying VM options…")

  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    // When no enterprise config is loaded, the instance comes back untouched: nothing is logged or
    // written and nothing is recorded on it.
    val configPath = enterpriseConfigManager.config.value?.configPath ?: return toolInstance
    val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)

    // The when covers every result kind; each branch returns, so the function needs no fallback
    // return.
    when (vmOptionsChanges) {
      is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions -> {
        Logger.info("Applying predefined TBE VM options to $toolName")

        try {
          enterpriseVmOptionsManager.setPredefinedVmOptions(toolInstance, configPath)
        } catch (e: Exception) {
          // ensureActive rethrows if the coroutine was cancelled, so a cancellation is not logged
          // as an ordinary failure.
          coroutineContext.ensureActive()
          Logger.warn(e, "Failed to apply predefined TBE VM options for $toolName")
        }

        // Runs even if the write above failed, so the instance records the enterprise options
        // whatever the outcome on disk.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)
      }

      is EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile -> {
        // No VM options file exists, so the enterprise options are cleared from the instance
        // rather than applied.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseVmOptions(toolInstance)
      }

      is EnterpriseVmOptionsChangesCalculator.Result.Changes -> {
        Logger.info("Applying TBE VM options to $toolName")

        return try {
          // On success the manager's returned instance becomes the step's result.
          enterpriseVmOptionsManager.applyVmOptions(
            toolInstance = toolInstance,
            userSpecifiedVmOptionsText = vmOptionsChanges.vmOptions,
            vmOptionsV2 = vmOptions,
            sharedConfigPath = enterpriseConfigManager.config.value!!.configPath,
          )
        } catch (e: Exception) {
          coroutineContext.ensureActive()
          Logger.warn(e, "Failed to apply TBE VM options for $toolName")
          // On failure the original instance passes through unchanged, unlike the predefined
          // branch, which still records the options.
          toolInstance
        }
      }

      is EnterpriseVmOptionsChangesCalculator.Result.NoChanges -> {
        // Nothing to write, but the instance is still marked with the current enterprise options
        // so its state matches the policy.
        return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseVmOptions(toolInstance, vmOptions.enterpriseVmOptions)
      }
    }
  }
}
