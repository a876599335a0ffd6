/*
 * Merges a remote environment's state and its agent's state into one ConnectionStatus for display,
 * and turns ActionModel entries into dropdown menu items. getConnectionStatus shows the agent
 * state when the environment is reachable and either not flagged isPriorityShow or the agent is in
 * a priority-allowed state. Otherwise it shows the environment state: custom states are built from
 * their own colors, label and icon id, and standard states map to fixed statuses. asMenuItem picks
 * a separator, a checkable toggle item or a plain item, in that order of precedence.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.toThemeColor
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.tinylog.kotlin.Logger

/**
 * Agent states that still win over an environment state flagged isPriorityShow; NoAgent and
 * Disconnected are left out, so a priority environment state replaces them.
 */
private val priorityAllowedAgentStates = setOf(
  StandardAgentState.Connecting,
  StandardAgentState.Connected,
  StandardAgentState.Error
)

/**
 * Converts an agent state and an environment state to a single connection status
 * */
internal fun getConnectionStatus(envState: RemoteEnvironmentState, agentState: AgentState): ConnectionStatus {
  // Example: a reachable environment with isPriorityShow true and agent Disconnected gives false,
  // so the environment state is shown; with agent Connected it gives true. An unreachable
  // environment always gives false.
  val showAgentState = envState.isReachable &&
    (!envState.isPriorityShow || agentState in priorityAllowedAgentStates)

  val connectionStatus = if (showAgentState) {
    when (agentState) {
      is StandardAgentState -> when (agentState) {
        StandardAgentState.NoAgent -> ConnectionStatus.NoAgent
        StandardAgentState.Disconnected -> ConnectionStatus.Disconnected
        StandardAgentState.Connecting -> ConnectionStatus.Connecting
        StandardAgentState.Connected -> ConnectionStatus.Connected
        StandardAgentState.Error -> ConnectionStatus.Error
      }
    }
  } else {
    // Reached when the environment is unreachable or its priority state outranks the agent; for
    // custom states isActive is true only when the environment is reachable and the agent is
    // Connected.
    when (val state = envState) {
      is CustomRemoteEnvironmentState -> ConnectionStatus(
        color = state.color.foregroundColor.toThemeColor(),
        background = state.color.backgroundColor.toThemeColor(),
        text = notr(state.label),
        icon = EnvironmentStateIcons.entries.find { it.id == state.iconId }
          ?: run {
            // An unknown icon id does not fail the mapping; it is logged and NoIcon is used so the
            // status still renders.
            Logger.warn("Icon with id: ${state.iconId} not found")
            EnvironmentStateIcons.NoIcon
          },
        isActive = state.isReachable && agentState == StandardAgentState.Connected
      )

      is CustomRemoteEnvironmentStateV2 -> ConnectionStatus(
        color = state.color.foregroundColor.toThemeColor(),
        background = state.color.backgroundColor.toThemeColor(),
        text = state.label,
        icon = EnvironmentStateIcons.entries.find { it.id == state.iconId }
          ?: run {
            Logger.warn("Icon with id: ${state.iconId} not found")
            EnvironmentStateIcons.NoIcon
          },
        isActive = state.isReachable && agentState == StandardAgentState.Connected
      )

      is StandardRemoteEnvironmentState -> when (state) {
        // Each standard environment state maps to the ConnectionStatus of the same name.
        StandardRemoteEnvironmentState.Active -> ConnectionStatus.Active
        StandardRemoteEnvironmentState.Error -> ConnectionStatus.Error
        StandardRemoteEnvironmentState.Unreachable -> ConnectionStatus.Unreachable
        StandardRemoteEnvironmentState.Hibernated -> ConnectionStatus.Hibernated
        StandardRemoteEnvironmentState.Restarting -> ConnectionStatus.Restarting
        StandardRemoteEnvironmentState.Initializing -> ConnectionStatus.Initializing
        StandardRemoteEnvironmentState.Activating -> ConnectionStatus.Activating
        StandardRemoteEnvironmentState.Unhealthy -> ConnectionStatus.Unhealthy
        StandardRemoteEnvironmentState.Hibernating -> ConnectionStatus.Hibernating
        StandardRemoteEnvironmentState.Deleting -> ConnectionStatus.Deleting
        StandardRemoteEnvironmentState.Deleted -> ConnectionStatus.Deleted
        StandardRemoteEnvironmentState.Failed -> ConnectionStatus.Failed
        StandardRemoteEnvironmentState.FailedToStart -> ConnectionStatus.FailedToStart
        StandardRemoteEnvironmentState.Created -> ConnectionStatus.Created
        StandardRemoteEnvironmentState.Inactive -> ConnectionStatus.Inactive
        StandardRemoteEnvironmentState.PreparingTool -> ConnectionStatus.PreparingTool
      }
    }
  }
  return connectionStatus
}

/**
 * By default clicking runs the action itself; callers may pass another handler, which only the
 * plain item uses. A delimiter is checked first, so an action with both delimiter and toggle
 * becomes a separator.
 */
internal fun ActionModel.asMenuItem(i18n: I18n, onClick: () -> Unit = { run() }): DropdownItem {
  return when {
    delimiter -> MenuSeparator()
    toggle != null -> {
      val toggleState = toggle ?: run {
        Logger.error("Toggle action doesn't have a toggle state")
        MutableStateFlow(false)
      }
      // Clicking flips the shared toggle flow; the content collects that flow, so the checkmark
      // redraws when the value changes from anywhere. The test tag uses the untranslated text,
      // e.g. "Foo-toggle". This item ignores enabled, readOnly, dangerous and the onClick
      // argument.
      MenuItem(
        testTag = "${text}-toggle",
        accessibleContent = i18n.tr(text),
        onClick = { toggleState.value = !toggleState.value },
        content = {
          val currentToggleState by toggleState.collectAsState()
          Text(i18n.tr(text))
          if (currentToggleState) {
            // A full-width box aligned to CenterEnd pushes the checkmark to the end of the row,
            // after the label.
            Box(
              modifier = Modifier.fillMaxWidth(),
              contentAlignment = Alignment.CenterEnd
            ) {
              Icon(CrystalImageKeys.checkmark, null, modifier = Modifier.size(2.unit))
            }
          }
        }
      )
    }

    else -> MenuItem(
      text = i18n.tr(text),
      enabled = enabled,
      readOnly = readOnly,
      unsafe = dangerous,
      onClick = onClick,
    )
  }
}
