/*
 * Wraps environment-view composables and state lookups in private functions. Each @Composable
 * wrapper passes its parameters, in the same order, to one composable and adds no logic, so it
 * must be called from inside composition like the function it wraps. Two plain readers return the
 * current value of a Compose State. One function copies an environment id and a project id into a
 * usage-statistics click event. The functions share no state and need no call order.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import kotlinx.coroutines.flow.StateFlow

// Replay helpers and state readers of the environment views; the replay helpers rerun
// their composables with the same inputs.
@Composable
private fun environmentItemReplay(environment: RemoteEnvironmentViewState,
  projectListViewModel: ProjectListViewModel,
  toolListViewModel: StateFlow<*>,
  modifier: Modifier,
  onClick: (DevEnvironmentId, EnvironmentStateKind)->Unit,
  onShowMoreInfo: ()->Unit,
  onShowTroubleshootingTab: ()->Unit) {
  // Arguments map one to one onto the parameter list. toolListViewModel is a StateFlow of any
  // element type and is handed on unchanged, so any narrowing of its type happens inside
  // EnvironmentItem.
  EnvironmentItem(environment,
                  projectListViewModel,
                  toolListViewModel,
                  modifier,
                  onClick,
                  onShowMoreInfo,
                  onShowTroubleshootingTab)
}

@Composable
private fun environmentHintItemReplay(hint: EnvironmentHintViewState) {
  EnvironmentHintItem(hint)
}

@Composable
private fun environmentHintProjectStubsReplay(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
  EnvironmentHintProjectStubs(projectStubs)
}

@Composable
private fun activeConnectionStatusPlaceholderReplay() {
  ActiveConnectionStatusPlaceholder()
}

@Composable
private fun lowResourceStatusReplay(modifier: Modifier) {
  LowResourceStatus(modifier)
}

/**
 * Reading State.value during composition subscribes the caller, so it recomposes whenever the
 * project list state is replaced.
 */
private fun environmentProjectsState(projectsState: State<ProjectListViewState>): ProjectListViewState {
  return projectsState.value
}

@Composable
private fun environmentProjectsReplay(environment: RemoteEnvironmentViewState, model: ProjectListViewModel) {
  EnvironmentProjects(environment,
                      model)
}

/**
 * Sets four fields on the caller's event object in place and returns nothing. The plugin id comes
 * from the environment id's provider id, and the source is always the remote provider view,
 * whatever screen the click came from.
 */
private fun sendProjectClickEvent(remoteEnvironmentId: DevEnvironmentId,
  project: FileSystemProjectViewState,
  event: FusFieldDescriptions.RemoteDevProjectClickEvent) {
  event.pluginId = remoteEnvironmentId.providerId
  event.environmentId = remoteEnvironmentId.environmentId
  event.project = project.projectId
  event.source = FusEnums.UISource.REMOTE_PROVIDER_VIEW
}

/**
 * Returns null when the State holds no bandwidth data, so callers must handle a missing reading.
 */
private fun environmentBandwidthUsageState(currentData: State<RemoteEnvironmentBandwidthUsageViewState?>): RemoteEnvironmentBandwidthUsageViewState? {
  return currentData.value
}

@Composable
private fun environmentBandwidthIndicatorReplay(environmentViewState: RemoteEnvironmentViewState) {
  EnvironmentBandwidthIndicator(environmentViewState)
}

@Composable
private fun environmentDescriptionReplay(environment: RemoteEnvironmentViewState,
  environmentStatus: ConnectionStatus,
  installedTools: List<*>,
  modifier: Modifier,
  openEnvironment: (EnvironmentStateKind, List<ToolViewState>)->Unit,
  onRestartRequest: (()->Unit),
  onShowMoreInfoRequest: ()->Unit,
  onShowTroubleshootingRequest: (()->Unit)) {
  // All eight arguments are passed through unchanged, including the tools list of any element
  // type.
  EnvironmentDescription(environment,
                         environmentStatus,
                         installedTools,
                         modifier,
                         openEnvironment,
                         onRestartRequest,
                         onShowMoreInfoRequest,
                         onShowTroubleshootingRequest)
}

@Composable
private fun environmentHintDescriptionReplay(hint: EnvironmentHintViewState) {
  EnvironmentHintDescription(hint)
}
