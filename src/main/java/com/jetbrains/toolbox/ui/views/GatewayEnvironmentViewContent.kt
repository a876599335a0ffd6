/*
 * Renders the page for one remote environment: a status column, a row of tabs and the content of
 * the chosen tab. Tools and Projects tabs appear only when the environment's view configuration
 * lists them, while Settings is always present. When the agent is in error, troubleshooting help
 * replaces the tab content. The invoke operator collects the injected StateFlows into Compose
 * state and builds an ordered tab map, which environmentTabsContent turns into a selected index.
 * Two launched effects run alongside: one turns the environment's description into progress text,
 * and the other waits for an automatic sign-in and navigates back. Plugin-provided actions come
 * from a flow that is built once per view model and i18n, then shared as a StateFlow on the
 * injected scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.Loader
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.api.remoteDev.EnvironmentTabKind
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.components.projects.HighlightedProject
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.LocalHighlightedElement
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * Holds everything one environment page reads. The tab selection and highlight are passed in as
 * MutableStates instead of being remembered here, so they are shared with the code that created
 * this object.
 */
internal class GatewayEnvironmentViewContent(
  private val toolsListViewModel: StateFlow<ToolsListViewModel?>,
  private val projectListViewModel: ProjectListViewModel,
  private val settingsModelStateFlow: StateFlow<SettingsViewModel?>,
  private val selfUpdatesModelStateFlow: StateFlow<SelfUpdateViewModel?>,
  private val environmentViewModel: DevEnvironmentViewModel,
  private val scope: CoroutineScope,
  private val environmentState: State<RemoteEnvironmentViewState>,
  private val navigateBackOnLogin: Boolean,
  private val highlightedElement: MutableState<HighlightTarget?>,
  private val selectedTab: MutableState<GatewayEnvironmentTab>,
  private val osIntegrationManager: OSIntegrationManager,
) {
  @Composable
  operator fun invoke(gatewayView: ColumnScope) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Starts with a generic message; loadEnvironmentState replaces it with the environment's own
    // description text, and remember keeps it across recompositions.
    var progressStatus by remember { mutableStateOf(i18n.tr("Setting up environment…")) }

    var errorStatus by remember { mutableStateOf("") }
    val agentState = environmentState.value.agentState
    // The tabs use this to choose between a loader and the "not available" message while their
    // data is missing. For example, with agentState Connecting and no tools list yet, the Tools
    // tab shows SettingUpEnvironment.
    val isLoading = agentState == StandardAgentState.Connected || agentState == StandardAgentState.Connecting

    // Each collectAsState subscribes for as long as this composable is composed and triggers
    // recomposition on every new value.
    val toolsList = toolsListViewModel.collectAsState()
    val projects = projectListViewModel.state.collectAsState()
    val settingsModel = settingsModelStateFlow.collectAsState()
    val selfUpdatesModel = selfUpdatesModelStateFlow.collectAsState()
    val actions = environmentState.value.actions.collectAsState()
    // Keyed on the view model and i18n, so a new flow is built only when one of them changes.
    val pluginProvidedActionsFlow = remember(environmentViewModel, i18n) {
      pluginProvidedActionsFlow(environmentViewModel, i18n)
    }
    // Shared once per flow, so recomposition does not start another sharing coroutine.
    val pluginProvidedActions = remember(pluginProvidedActionsFlow) {
      // With Lazily, the upstream starts at the first subscriber and then keeps running in the
      // injected scope. Until the plugin's actions arrive, the value is an empty list.
      pluginProvidedActionsFlow.stateIn(
        scope,
        SharingStarted.Lazily,
        emptyList()
      )
    }.collectAsState()
    VerticalZebra(getUnit(1)) {
      // The status column receives both the environment's own actions and those its plugin adds.
      with(GatewayEnvironmentStatusColumn(environmentState, agentState, actions, pluginProvidedActions, i18n)) { invoke() }
    }

    // When viewConfig is null, each safe call below yields null and "== true" is false, so only
    // the Settings tab remains.
    val viewConfig = environmentViewModel.viewConfig
    // Tools and Projects tabs are shown only when the view configuration declares them
    val tabs = buildMap {
      if (viewConfig?.tabs?.any { tab -> tab.kind == EnvironmentTabKind.TOOLS } == true) {
        put(GatewayEnvironmentTab.Tools, TabSwitchItemTitleImpl(i18n.tr("Tools")) {
          ToolsListTabContent(isLoading, toolsList, progressStatus)
        })
      }

      if (viewConfig?.tabs?.any { tab -> tab.kind == EnvironmentTabKind.PROJECTS } == true) {
        put(GatewayEnvironmentTab.Projects, TabSwitchItemTitleImpl(i18n.tr("Projects")) {
          ProjectsListTabContent(
            projectListViewModel = projectListViewModel,
            highlightedElement = highlightedElement,
            isLoading = isLoading,
            projects = projects,
            toolsList = toolsList,
            progressStatus = progressStatus
          )
        })
      }

      // Settings goes in last. buildMap keeps insertion order, so the order is Tools, Projects,
      // Settings whenever all three exist, and keys and values line up by position.
      put(GatewayEnvironmentTab.Settings, TabSwitchItemTitleImpl(i18n.tr("Settings")) {
          SettingsTab(
              environmentViewModel = environmentViewModel,
              highlightedElement = highlightedElement,
              settingsModel = settingsModel,
              selfUpdatesModel = selfUpdatesModel
          )
      })
    }

    // Makes the highlight target readable by descendants through LocalHighlightedElement.
    CompositionLocalProvider(LocalHighlightedElement provides highlightedElement) {
      gatewayView.environmentTabsContent(
        selectedTab = selectedTab,
        tabs = tabs,
        osIntegrationManager = osIntegrationManager,
        environmentViewModel = environmentViewModel,
        highlightedElement = highlightedElement
      )
    }

    // Restarts whenever the environment state's value changes, so every new description is
    // reported once.
    LaunchedEffect(environmentState.value) {
      loadEnvironmentState(environmentState, i18n, { progressStatus = it }, { errorStatus = it })
    }
    // Keyed on the flag alone. The suspending wait is cancelled if this page leaves composition
    // before a sign-in.
    LaunchedEffect(navigateBackOnLogin) {
      handleLoginNavigation(navigateBackOnLogin, settingsModel, navigator)
    }
  }

  /**
   * The tab row, then the selected tab's content; an environment whose agent failed shows what
   * can be done about it instead of the content.
   */
  @Composable
  private fun ColumnScope.environmentTabsContent(
    selectedTab: MutableState<GatewayEnvironmentTab>,
    tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel,
    highlightedElement: MutableState<HighlightTarget?>,
  ) {
    // Items and keys both come from the same ordered map, so position i in each refers to the same
    // tab.
    val items = tabs.values.toList()
    // A selected tab that this environment doesn't offer falls back to the first one.
    val selectedTabIndex = tabs.keys.indexOf(selectedTab.value).coerceAtLeast(0)
    Row {
      with(GatewayEnvironmentTabsRow(items, selectedTabIndex, selectedTab, tabs, highlightedElement)) { invoke() }
    }
    Box(Modifier.weight(1f).fillMaxWidth()) {
      // The error state overrides whichever tab is selected, while the tab row above stays
      // visible.
      if (environmentState.value.agentState == StandardAgentState.Error) {
        TroubleshootingTab(osIntegrationManager, environmentViewModel)
      } else {
        // getOrNull yields nothing if the map is empty, where the fallback index 0 has no item.
        items.getOrNull(selectedTabIndex)?.let { tab -> Box(Modifier.padding(tab.contentPadding)) { tab.content() } }
      }
    }
  }

  @Composable
  private fun ProjectsListTabContent(
    projectListViewModel: ProjectListViewModel,
    highlightedElement: MutableState<HighlightTarget?>,
    isLoading: Boolean,
    projects: State<ProjectListViewState>,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: String
  ) {
    // Projects show as soon as there are any or the tools list has arrived. Otherwise a loader
    // shows while connecting, and the unavailable message shows in any other state.
    if (projects.value.isNotEmpty() || toolsList.value != null) {
      // The highlight is passed on only when it targets a project; any other target becomes null.
      RemoteProjectsList(projectListViewModel, highlightedElement.value as? HighlightedProject)
    } else if (isLoading) SettingUpEnvironment(progressStatus) else ContentUnavailable()
  }

  @Composable
  private fun ToolsListTabContent(
    isLoading: Boolean,
    toolsList: State<ToolsListViewModel?>,
    progressStatus: String
  ) {
    // The tools list wins whenever it exists, whatever the agent state.
    if (toolsList.value != null) {
      ToolsList(toolsList.value!!)
    } else if (isLoading) SettingUpEnvironment(progressStatus) else ContentUnavailable()
  }

  @Composable
  private fun SettingsTab(
    environmentViewModel: DevEnvironmentViewModel,
    highlightedElement: MutableState<HighlightTarget?>,
    settingsModel: State<SettingsViewModel?>,
    selfUpdatesModel: State<SelfUpdateViewModel?>
  ) {
    // The environment's settings show once its agent has handed both view models over.
    val settings = settingsModel.value ?: return
    val selfUpdates = selfUpdatesModel.value ?: return
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
      AppSettingsList(
        environmentViewModel,
        settings,
        selfUpdates,
        highlightedElement,
        PaddingValues(getUnit(1), getUnit(1.5))
      )
    }
  }

  @Composable
  private fun TroubleshootingTab(
    osIntegrationManager: OSIntegrationManager,
    environmentViewModel: DevEnvironmentViewModel
  ) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // Set by the hoverable column's enter and exit callbacks; it drives the fade of the copy
    // control.
    var hoverState by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    // The same text is both displayed and handed to the copy control.
    val osAndVersion =
      "Toolbox App ${Build.buildNumber}, ${OS.nameAndVersion}, ${OS.cpuArch}"

    val scope = rememberCoroutineScope()
    // Starts empty, so the change-OS dialog cannot open until the features have loaded.
    var features by remember { mutableStateOf<List<DevEnvironmentFeature>>(emptyList()) }
    scope.launch {
      features = environmentViewModel.getFeatures()
    }
    Island(Modifier.fillMaxSize()) {
      Column(
        Modifier.padding(getUnit(1))
      ) {
        Text(i18n.tr("Troubleshooting:"))
        Spacer(Modifier.size(getUnit(2)))
        Column(Modifier.hoverable({ hoverState = true }, { hoverState = false })) {
          Text(i18n.tr("Here's what you can do:"))

          Column(modifier = Modifier.padding(getUnit(1))) {
            Text(i18n.tr("1. Check your internet connection"))
            // The tagged link only raises the dialog flag; the dialog itself is composed further
            // down.
            TaggedText(i18n.tr("2. Try to manually [link]change[/link] deploy target operating system")) { showDialog = true }
          }

          Spacer(Modifier.size(getUnit(2)))
          TaggedText(i18n.tr("If none of above helped, you can report it in [link]YouTrack[/link].")) { uriHandler.openUri(REPORT_ISSUE_URL) }
          Text(i18n.tr("Please attach the following:"))

          Column(Modifier.padding(getUnit(1))) {
            // The log-file link is drawn in primary text colour with an underline instead of the
            // default link style.
            CompositionLocalProvider(
              LocalLinkStyle provides LinkStyle(
                CrystalPalette.General.primaryText,
                CrystalPalette.General.primaryText,
                TextDecoration.Underline
              )
            ) {
              TaggedText(i18n.tr("• The [link]log file[/link] of the Toolbox App")) { osIntegrationManager.openLogFile() }
            }

            Row {
              Text(i18n.tr("• OS and version: $osAndVersion"))
              // The copy control fades in only while the pointer is over the column.
              FastFadeInOut(hoverState) {
                with(CopyOsAndVersionContent(osAndVersion)) { invoke() }
              }
            }
          }

          if (showDialog) {
            // singleOrNull gives null for zero or for several Deployable features. In either case,
            // clicking the link shows nothing, and the flag stays set.
            features.filterIsInstance<DevEnvironmentFeature.Deployable>().singleOrNull()?.let {
              DialogChangeOS({ showDialog = false }, it, scope)
            }
          }
        }
      }
    }
  }
}

/**
 * The actions that the environment's plugin adds to its page, if it adds any.
 */
private fun pluginProvidedActionsFlow(environmentViewModel: DevEnvironmentViewModel, i18n: I18n): Flow<List<ActionModel>> = flow {
  // getFeatures suspends. The first WithPluginProvidedActions feature whose actions flow is
  // non-null is used, and any later ones are ignored.
  val provided = environmentViewModel.getFeatures()
    .filterIsInstance<DevEnvironmentFeature.WithPluginProvidedActions>()
    .firstNotNullOfOrNull { it.actions }
  // Without a provider, the flow emits a single empty list and completes, so the shared StateFlow
  // stays empty.
  if (provided == null) {
    emit(emptyList())
  } else {
    // Each list from the provider is converted to ActionModels with the current i18n, and the flow
    // follows the provider for as long as it emits.
    emitAll(provided.map { actions -> actions.map { ActionModel.fromActionDescription(it, i18n) } })
  }
}

/**
 * Reports the environment's description as the progress text, or its error as the error text.
 */
private fun loadEnvironmentState(
  environmentState: State<RemoteEnvironmentViewState>,
  i18n: I18n,
  onProgress: (String) -> Unit,
  onError: (String) -> Unit,
) {
  // Only an Error description reports an error; every other kind is treated as progress.
  when (val description = environmentState.value.description) {
    is EnvironmentDescription.Error -> {
      val error = description.error
      // The text is chosen in order: an EnvironmentError's localized text, then the error's
      // message, then its class name. For example, a plain exception with a null message reports
      // just its simple class name.
      onError((error as? EnvironmentError)?.localized?.localize(i18n) ?: error.message ?: error.javaClass.simpleName)
    }
    else -> description.description?.localize(i18n)?.let(onProgress)
  }
}

/**
 * When asked to, goes back once the environment's settings report a sign-in.
 */
private suspend fun handleLoginNavigation(
  navigateBackOnLogin: Boolean,
  settingsModel: State<SettingsViewModel?>,
  navigator: Navigator,
) {
  // When not asked to navigate back, the effect ends at once.
  if (!navigateBackOnLogin) return
  // Suspends until the settings model is first non-null. When that model has no accounts, there is
  // nothing to wait for and no navigation happens.
  val accounts = snapshotFlow { settingsModel.value }.filterNotNull().first().accounts ?: return
  // Only the first emission matters here; its value is not inspected.
  accounts.loggedInAutomatically.first()
  // Goes back exactly once per run of the effect.
  navigator.back()
}

/** The tab's content while the environment is being set up. */
@Composable
private fun SettingUpEnvironment(progressStatus: String) {
  // Fills the width with padding and centres the loader with the current progress text.
  Box(Modifier.fillMaxWidth().padding(getUnit(4)), contentAlignment = Alignment.Center) {
    Loader { Text(progressStatus) }
  }
}

/** The tab's content when the environment can't be reached. */
@Composable
private fun ContentUnavailable() {
  // The text is translated with the i18n provided to this composition.
  NoContent(description = LocalI18n.current.tr("The environment is not available"))
}

/**
 * Asks to deploy the agent again; the agents that run on the environment are stopped first, and
 * the deployment detects the environment's system anew.
 */
@Composable
private fun DialogChangeOS(onDismiss: () -> Unit, deployable: DevEnvironmentFeature.Deployable, scope: CoroutineScope) {
  val i18n = LocalI18n.current
  // Redeploy launches a forced redeploy on the given scope and closes the dialog without waiting
  // for it. That scope comes from TroubleshootingTab's rememberCoroutineScope, so the redeploy is
  // cancelled if that tab leaves composition. Cancel only closes the dialog.
  Dialog(
    primaryButton = i18n.tr("Redeploy"),
    onPrimaryAction = {
      scope.launch { deployable.redeploy(force = true) }
      onDismiss()
    },
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = { onDismiss() },
  ) {
    Text(i18n.tr("The agent will be deployed to the environment again. The agents that run there now will be stopped."))
  }
}
