package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class EnvironmentUiPageManagerImpl(
    private val pluginId: String,
    private val uiGlobalState: UIGlobalState,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val scope: CoroutineScope
) : EnvironmentUiPageManager {
    override fun showPluginEnvironmentsPage(expandedNewEnvironmentForm: Boolean) {
        // Blocks the calling thread until the event is processed, since this override cannot
        // suspend.
        runBlocking {
            uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, expandedNewEnvironmentForm))
        }
    }

    /**
     * Same as the override, with the new-environment form collapsed.
     */
    fun showPluginEnvironmentsPage() {
        runBlocking {
            uiGlobalState.processEvent(UIEvent.GatewayShowProvider(pluginId, false))
        }
    }

    override suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean): Boolean {
        // Gives up if the environment is unknown or does not settle within five minutes
        val waitRes = withTimeoutOrNull(5.minutes) {
            // Waits for the environment to be listed: a plugin that has just added it shows it here
            // a moment later.
            val environment = devEnvironmentManager.environmentState(
                DevEnvironmentId(DevEnvironmentProviderId(pluginId), environmentId)
            ).filterNotNull().first()

            if (waitUntilConnected) {
                // Waits for any terminal agent state, not only a successful connection
                environment.agentState.firstOrNull {
                    it == StandardAgentState.Connected || it == StandardAgentState.NoAgent || it == StandardAgentState.Error
                }
            }
            true
        }
        // Null means the environment was not listed, or did not settle, in time.
        if (waitRes != true) {
            return false
        }
        // Runs outside the timeout, so showing the page is not limited by the five minutes.
        uiGlobalState.processEvent(UIEvent.GatewayShowEnvironment(pluginId, environmentId))
        return true
    }
}
