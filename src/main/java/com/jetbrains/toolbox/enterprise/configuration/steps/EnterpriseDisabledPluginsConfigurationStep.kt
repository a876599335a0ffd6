/*
 * Applies the enterprise disabled-plugins policy to one tool instance as a configuration step. The
 * precomputed change result picks the path. With no changes, only the instance's recorded
 * enterprise state is refreshed. With changes, the first matching ToolDisabledPluginsManager
 * writes or clears the tool's disabled plugin ids, and then that state is refreshed. With a
 * missing file, the state is removed. Failures while writing or refreshing are logged and the
 * incoming instance is returned.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsConfigurationStep(
    private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
    private val disabledPlugins: DisabledPluginOptionsV2,
    private val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result
) : EnterpriseToolConfigurationStep {

    override val displayName: LocalizableString = trl("Applying disabled plugins…")

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        val toolName = toolInstance.channel.displayNameWithVersion(toolInstance.tool)

        return when (disabledPluginsChanges) {
            is EnterpriseDisabledPluginsChangesCalculator.Result.NoChanges -> {
                // No changes in TBE disabled plugins
                EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(toolInstance, disabledPlugins.disabled, disabledPlugins.notDisabled)
            }

            is EnterpriseDisabledPluginsChangesCalculator.Result.Changes -> {
                Logger.info("Applying TBE disabled plugins to $toolName")

                // Only the first manager whose matches accepts this instance is used; if none
                // does, the instance is returned as is, without recording the enterprise state.
                val toolDisabledPluginsManager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) }
                    ?: return toolInstance

                try {
                    // An empty change list clears the tool's disabled ids through
                    // removeDisabledPluginsIds instead of saving an empty list.
                    if (disabledPluginsChanges.disabledPlugins.isNotEmpty()) {
                        toolDisabledPluginsManager.saveDisabledPluginsIds(toolInstance, disabledPluginsChanges.disabledPlugins.map { PluginId(it) })
                    } else {
                        toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
                    }
                } catch (e: Exception) {
                    // ensureActive throws CancellationException when the coroutine has been
                    // cancelled, so a cancellation caught by this broad catch still propagates
                    // instead of being logged as an ordinary failure.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Can't apply TBE disabled plugins")
                    return toolInstance
                }

                try {
                    // Runs only after the manager call succeeded, so the recorded enterprise state
                    // is updated only once the ids were applied.
                    EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseDisabledPlugins(toolInstance, disabledPlugins.disabled, disabledPlugins.notDisabled)
                } catch (e: Exception) {
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Can't apply TBE disabled plugins")
                    toolInstance
                }
            }

            is EnterpriseDisabledPluginsChangesCalculator.Result.MissingDisabledPluginsFile -> {
                // Disabled plugins file is missing, removing the enterprise disabled plugins state from the tool instance
                EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance)
            }
        }
    }
}
