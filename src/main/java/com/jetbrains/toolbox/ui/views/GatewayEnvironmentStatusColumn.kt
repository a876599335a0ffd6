/*
 * Draws an environment's status column: a bandwidth indicator, then a row with the connection
 * status, the environment's message and its page actions, then a low-resources warning that
 * animates in and out. The class reads its three State holders through .value during composition,
 * so Compose recomposes it when the view state or either action list changes. The warning's
 * visibility follows the live warning, but its text comes from a remembered copy that only ever
 * receives non-null values, so the content still has text after the warning clears.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

internal class GatewayEnvironmentStatusColumn(
    private val environmentState: State<RemoteEnvironmentViewState>,
    private val agentState: AgentState,
    private val actions: State<List<ActionModel>>,
    private val pluginProvidedActions: State<List<ActionModel>>,
    private val i18n: I18n,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        EnvironmentBandwidthIndicator(environmentState.value)
        Row(
            modifier = Modifier.heightIn(min = 0.unit, max = 32.unit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            EnvironmentStateMessage(
                status = environmentState.value.environmentState,
                agentState = agentState,
                description = environmentState.value.description,
                actions = actions.value,
                pluginProvidedActions = pluginProvidedActions.value,
            )
        }
        // Copy of the warning that the message content reads from
        val lowResourcesWarningCopy = remember { mutableStateOf(environmentState.value.lowResourcesWarning) }
        // This is the effect's key, so the effect restarts each time the warning changes,
        // including when it changes to null.
        val lowResourcesWarning = environmentState.value.lowResourcesWarning
        LaunchedEffect(lowResourcesWarning) {
            // Only non-null values are copied. For example, going from warning A to null hides the
            // message while the copy still holds A, so the hiding content does not go blank.
            environmentState.value.lowResourcesWarning?.let { lowResourcesWarningCopy.value = it }
        }
        DynamicWarningMessage(
            visible = environmentState.value.lowResourcesWarning != null,
        ) {
            // with makes the content object the receiver, so its invoke operator runs in
            // DynamicWarningMessage's content scope.
            with(WarningMessageContent(lowResourcesWarningCopy, i18n)) { this@DynamicWarningMessage.invoke() }
        }
        Spacer(Modifier.size(0.unit))
    }
}

/**
 * The environment's state and what it says about itself, with the actions that the environment and
 * its plugin offer on its page.
 */
@Composable
private fun RowScope.EnvironmentStateMessage(
    status: RemoteEnvironmentState,
    agentState: AgentState,
    description: EnvironmentDescription,
    actions: List<ActionModel>,
    pluginProvidedActions: List<ActionModel>,
) {
    val i18n = LocalI18n.current
    // The shown status is derived from both the environment's remote state and the agent state,
    // not from the environment alone.
    ConnectionStatus(getConnectionStatus(status, agentState))
    Spacer(Modifier.size(0.75.unit))
    // For an Error description, the localized EnvironmentError text is preferred, then the raw
    // exception message, then an empty string. Any other description shows its localized text, or
    // an empty string when there is none.
    val text = when (description) {
        is EnvironmentDescription.Error ->
            (description.error as? EnvironmentError)?.localized?.localize(i18n) ?: description.error.message.orEmpty()
        else -> description.description?.localize(i18n).orEmpty()
    }
    // The environment's own actions come before the plugin's. Duplicates are kept, and only
    // actions marked suitable for this view that are not delimiters are shown as links.
    val pageActions = (actions + pluginProvidedActions).filter { it.suitableForEnvironmentView && !it.delimiter }
    // weight(1f) gives the message the row width left after the status and spacer.
    MessageTextAndActions(text, Modifier.weight(1f)) {
        pageActions.forEach { action -> Link(action.text, enabled = action.enabled, onClick = { action.run() }) }
    }
}

