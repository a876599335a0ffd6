/*
 * Holds shared pieces for the environment provider's UI: a composable that renders a hint's
 * description, a border color for hint items, error reporting that shows a snackbar and can open
 * an error page, and disposable effects tied to the composition's lifetime. Most of the private
 * members below only unwrap or set a State's value under a specific name. The new-environment form
 * effect does its setup on entering composition and undoes it in reverse order on disposal, so the
 * show and close calls stay paired.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.MaterialTheme
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

@Composable
fun EnvironmentHintDescription(
  hint: EnvironmentHintViewState,
) {
  // The hint text gets the secondary text color and, through LocalTextStyle, the body3 typography
  // from this wrapper instead of from arguments on Text itself.
  WithContentColor(
    CrystalPalette.General.secondaryText,
    LocalTextStyle provides MaterialTheme.typography.body3
  ) {
    // The "Hint" test tag lets UI tests find this text node.
    Text(
      modifier = Modifier.testTag("Hint"),
      text = hint.description
    )
  }
}

/**
 * Border color for hint items, built as a ThemeColor from the black12 and white12 grays.
 */
val HintItemBorderColor =
  ThemeColor(CrystalPalette.Grays.black12, CrystalPalette.Grays.white12)

/**
 * Callers do not need to suspend, so this can be used from plain callbacks that only hold a scope.
 */
internal fun notifyCommonError(
  scope: CoroutineScope,
  viewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator,
  throwable: Throwable,
) {
  // Error handling runs in a new coroutine, so this returns before the notifier block finishes.
  // The block's lifetime is bound to the given scope.
  scope.launch {
    scope.commonErrorNotifierForProviderBlock(viewModel, throwable, navigator)
  }
}

/**
 * Shows the error in a snackbar; its "Show more information" action opens the error's page, whose
 * restart reloads the provider's page.
 */
private suspend fun CoroutineScope.commonErrorNotifierForProviderBlock(
  viewModel: DevEnvironmentProviderViewModel,
  throwable: Throwable,
  navigator: Navigator,
) {
  // Only the primary action leads to navigation; any other snackbar result ends here with no
  // further effect.
  if (viewModel.showGenericError(throwable) == SnackbarResult.PrimaryAction) {
    // The state is read after the snackbar returns, so the page uses the provider's name and
    // background colors as they are when the user acts.
    val state = viewModel.state.value
    navigator.navigate(Screen.GatewayErrorMoreInfo(state.name, state.backgroundColors, throwable) {
      viewModel.refreshProviderPage(this)
    })
  }
}

/**
 * From here on, each accessor just returns its State's value under a new name, except where a
 * fallback is noted.
 */
private val State<ProviderViewState>.providerViewState: ProviderViewState get() = value
private val MutableState<Boolean>.isExtendedBusy: Boolean get() = value
private val State<Boolean>.isNewEnvironmentFormBusyCreating: Boolean get() = value
private val State<String>.highlightEnvironmentIdValue: String get() = value
private val MutableState<List<RemoteEnvironmentViewState>>.environmentListValue: List<RemoteEnvironmentViewState>
  get() = value
private val RemoteEnvironmentViewState.environmentId: String get() = id.environmentId
private val State<Boolean>.collapsibleBusyRaw: Boolean get() = value
private val State<Boolean>.collapsibleBusyCreating: Boolean get() = value
private val State<ProviderViewState>.collapsibleProviderViewState: ProviderViewState get() = value
private val State<ProviderViewState>.environmentsListState: ProviderViewState get() = value
/**
 * Assigning this writes through to the MutableState, so composables reading it are recomposed.
 */
private var MutableState<Int>.environmentCount: Int
  get() = value
  set(v) { value = v }
private val State<List<ActionModel>>.actionsValue: List<ActionModel> get() = value
private val State<ProjectListViewState>.projectListStateValue: ProjectListViewState get() = value
/**
 * A null view model yields a SingleStateFlow holding null, so callers still get a flow to collect.
 */
private val ToolsListViewModel?.installedOrEmpty: StateFlow<DisplayedInstalledTools?>
  get() = this?.installed ?: SingleStateFlow(null)
/**
 * Null displayed tools become an empty list, so callers never deal with null.
 */
private val DisplayedInstalledTools?.toolsOf: List<com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState>
  get() = this?.tools ?: emptyList()
private val State<List<InstalledToolViewState>>.installedToolsValue: List<InstalledToolViewState> get() = value

private fun readPluginVersion(state: MutableState<BuildNumber>): BuildNumber = state.value
private fun writePluginVersion(state: MutableState<BuildNumber>, value: BuildNumber) { state.value = value }
// An environment not seen before that is still connecting or has lost its agent.
private fun isObservableConnecting(observedIds: Set<String>, it: RemoteEnvironmentViewState): Boolean =
  !observedIds.contains(it.id.environmentId) && (it.agentState == StandardAgentState.Connecting || it.agentState == StandardAgentState.Disconnected)
private fun setExtendedBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEnvironmentList(state: MutableState<List<RemoteEnvironmentViewState>>, value: List<RemoteEnvironmentViewState>) { state.value = value }
/**
 * On disposal each closeable is closed in list order.
 */
private fun DisposableEffectScope.closeablesEffect(closeables: List<AutoCloseable>): DisposableEffectResult =
  onDispose { for (c in closeables) c.close() }
private fun idOf(it: RemoteEnvironmentViewState): DevEnvironmentId = it.id
// Runs the environment's "Reconnect" action, if it offers one.
internal fun environmentItemRestartAction(actions: State<List<ActionModel>>) {
  // The action text must equal "Reconnect" exactly; the first match runs, and if none matches,
  // nothing happens.
  actions.actionsValue.find { it.text == "Reconnect" }?.run()
}

/**
 * When the effect enters composition, the provider is marked visible before the form is shown.
 */
internal fun DisposableEffectScope.newEnvironmentFormEffect(viewModel: DevEnvironmentProviderViewModel, newEnvironmentViewModel: GatewayUiPageViewModel): DisposableEffectResult {
  viewModel.notifyProviderVisible(visible = true)
  newEnvironmentViewModel.showForm()
  // Teardown runs in reverse: the form closes first, then the provider is marked not visible,
  // mirroring the setup order.
  return onDispose {
    newEnvironmentViewModel.closeForm()
    viewModel.notifyProviderVisible(visible = false)
  }
}
