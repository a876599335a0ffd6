/*
 * Gives every environment two actions, Connect and Collect logs; each run() launches a coroutine
 * in the environment's own scope and returns at once. Connect uses the environment's first
 * Connectable feature. Log collection first asks the global UI state to show the environment's
 * page, then collects the logs through the collector.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Connects the environment, and collects its logs (this machine's and the agent's) into an archive
 * that it then shows, with the environment's page brought forward.
 */
class DefaultDevEnvironmentActionProvider(
    private val logCollector: RemoteDevLogArchiveCollector,
    private val uiGlobalState: UIGlobalState,
) : DevEnvironmentActionProvider {
    override fun getActions(environment: DevEnvironment): List<ActionDescription> = listOf(
        // Connects an environment that the app can connect to (an open connection is kept).
        object : RunnableActionDescription {
            override val label: LocalizableString = trl("Connect")
            override val isParentDuplicate: Boolean = true

            override fun run() {
                environment.environmentScope.launch {
                    // With no Connectable feature, firstOrNull gives null and the action does
                    // nothing; the Boolean that connect returns is ignored.
                    environment.getFeatures().filterIsInstance<DevEnvironmentFeature.Connectable>().firstOrNull()?.connect()
                }
            }
        },
        object : RunnableActionDescription {
            override val label: LocalizableString = trl("Collect logs")
            override val isParentDuplicate: Boolean = true

            override fun run() {
                environment.environmentScope.launch {
                    try {
                        // Showing the page comes first; if it throws, log collection is skipped
                        // and only the warning below remains.
                        uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(environment.pluginId.id, environment.id.environmentId))
                        logCollector.collectAllLogs(environment.id, null)
                    } catch (e: Exception) {
                        Logger.warn(e, "Couldn't collect the logs of ${environment.id}")
                    }
                }
            }
        }
    )
}
