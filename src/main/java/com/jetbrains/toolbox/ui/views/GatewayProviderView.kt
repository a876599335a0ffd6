@file:JvmName("GatewayProviderViewKt")
@file:JvmMultifileClass

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundEffects
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.layout.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.tinylog.kotlin.Logger

/**
 * Gateway view for environment provider
 */
@Composable
fun GatewayProviderView(
    isWide: Boolean,
    viewModel: DevEnvironmentProviderViewModel?,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel>,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    dialogsHandler: GatewayUiDialogsHandler) {
    val i18n = LocalI18n.current
    val navigationState = LocalNavigator.current
    val isTestingEnvironment = LocalTestingEnvironment.current
    // Returning before any remember call means none of this view's state is created while the view
    // model is missing.
    if (viewModel == null) {
        // We've lost view model, so go back
        navigationState.back()
        return
    }

    // This is null whenever the navigator's current screen is of another type.
    val currentView = navigationState.current.collectAsState().value as? Screen.GatewayProvider
    // BuildNumber.ZERO marks that no plugin version has been recorded yet.
    val currentPluginVersion = remember { mutableStateOf(BuildNumber.ZERO) }
    val scope = rememberCoroutineScope()
    val vmState by viewModel.state.collectAsState()
    val currentDialog = dialogsHandler.currentDialog.collectAsState().value
    currentDialog?.let { dialog ->
        GatewayDialog(dialog)
    }

    // Page for new environment and its view model
    val newEnvironmentPage = remember { vmState.newEnvironmentPage() }
    val pageViewModel = remember {
        GatewayUiPageViewModel(newEnvironmentPage, i18n)
    }

    // State controlling the end of animation when new environment is created
    val createAnimationInProgress = rememberResettableState(
        false,
        vmState.newEnvironmentFormBusyExtensionTime,
    )
    // State that is true when there is a new environment being created
    val newEnvironmentAppeared = newEnvironmentPage.isBusyCreatingNewEnvironment.collectAsState()
    val highlightNewEnvironment = newEnvironmentPage.highlightElementId.collectAsState()

    // Keying on the state object keeps the same lambda across recompositions, so children
    // receiving it are not invalidated.
    val handleNewEnvironmentCreated = remember(createAnimationInProgress) {
        {
            createAnimationInProgress.value = false
        }
    }

    // Set of items that have already been observed in the list
    val observedItems = remember { mutableSetOf<String>() }

    // In a testing environment the creating state is never extended, so only the page's own busy
    // flag drives the branch below.
    if (!isTestingEnvironment) {
        // Extend the "creating" state when environment is being created
        LaunchedEffect(newEnvironmentAppeared.value) {
            if (newEnvironmentAppeared.value) {
                createAnimationInProgress.value = true
            }
        }
    }

    // Proxy for environment list, allows to postpone the environments update during animation
    val environmentListProxy = remember {
        mutableStateOf(vmState.environments)
    }

    if (createAnimationInProgress.value || newEnvironmentAppeared.value) {
        // Animation in progress, hide new items
        val newItemsIds = vmState.environments
            .filter { !observedItems.isItemObserved(it) }.map { it.environmentToHide() }
            .toSet()
        // Items that are not hidden
        val itemsToShow = vmState.environments.filter { it.id !in newItemsIds }
        // Shown items whose environment ids are missing from that snapshot count as new, and any
        // such item ends the extended creating state early.
        val newItems = itemsToShow.filter { it.id.environmentId !in observedItems }
        if (newItems.isNotEmpty()) {
            // There are some new items to show, finish animation
            handleNewEnvironmentCreated()
        }

        // Send the visibility notification for the hidden environments, closed on dispose
        val closeables = mutableListOf<AutoCloseable>()
        if (newItemsIds.isNotEmpty()) {
            vmState.environments
                .filter { it.id in newItemsIds }
                .forEach { env ->
                    closeables.add(viewModel.notifyEnvironmentVisible(env.id))
                }
        }
        // Update proxy with the items that are not hidden
        environmentListProxy.value = itemsToShow

        // The closeables list is created anew on every composition, so this key changes each time:
        // the previous visibility notifications are closed and the current ones stay open until
        // the next pass or until the view leaves.
        DisposableEffect(closeables) {
            onDispose {
                closeables.forEach { it.close() }
            }
        }
    } else {
        // Animation finished
        observedItems.clear()
        // Save observed ids of the current environments
        observedItems.addAll(vmState.environments.map { it.environmentObservedKey() })
        environmentListProxy.value = vmState.environments
    }

    // Island colors are provided only when background effects are on. An empty list spreads to no
    // providers and leaves the inherited value in place.
    val islandColorTheme = if (LocalUseBackgroundEffects.current) {
        listOf(LocalIslandColor provides vmState.islandColors.asCrystalThemeColor())
    } else {
        emptyList()
    }

    CompositionLocalProvider(*(islandColorTheme.toTypedArray())) {
        GatewayViewWithMainHeader(isWide,
            ViewTitle(notr(vmState.name)),
            selfUpdates,
            providerSelectorViewModel,
            vmState.backgroundColors) {
            GatewayProviderContent(
                vmState,
                scope,
                viewModel,
                navigationState,
                dialogsHandler,
                pageViewModel,
                handleNewEnvironmentCreated,
                projectsViewModelGetter,
                toolListViewModelGetter,
                createAnimationInProgress,
                environmentListProxy,
                highlightNewEnvironment,
            )
        }
    }

    // This runs after every successful composition, so each recomposition starts another refresh
    // in the view's scope.
    SideEffect {
        // Refresh the provider environments after each composition
        viewModel.refreshProviderPage(scope)
    }

    // Start observing on each provider change
    DisposableEffect(vmState.id) {
        newEnvironmentFormEffect(viewModel, pageViewModel)
    }


    // The first version seen is only recorded. Only a later, different version is written to the
    // screen, which triggers the re-render. Nothing happens when the current screen is not a
    // GatewayProvider.
    LaunchedEffect(vmState.plugin?.version) {
        vmState.plugin?.version?.let { pluginVersion ->
            currentView?.let { screen ->
                // We got new plugin version, so update the view
                if (currentPluginVersion.value == BuildNumber.ZERO) {
                    currentPluginVersion.value = pluginVersion
                } else if (currentPluginVersion.value != pluginVersion) {
                    Logger.info("Plugin ${vmState.plugin?.name} was updated from ${currentPluginVersion.value} to ${pluginVersion}, re-rendering the view...")
                    screen.pluginVersion.value = pluginVersion
                }
            }
        }
    }
}

/**
 * The provider's page: the page that the provider shows instead of its environments, if it has
 * one; otherwise the form for a new environment above the list of environments.
 */
@Composable
private fun GatewayProviderContent(
    vmState: ProviderViewState,
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
    dialogsHandler: GatewayUiDialogsHandler,
    pageViewModel: GatewayUiPageViewModel,
    handleNewEnvironmentCreated: () -> Unit,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel>,
    createAnimationInProgress: MutableState<Boolean>,
    environmentListProxy: MutableState<List<RemoteEnvironmentViewState>>,
    highlightNewEnvironment: State<String?>,
) {
    val replacementPage = vmState.replacementPage
    if (replacementPage != null) {
        GatewayUiForm(replacementPage, commonErrorNotifierForProvider(scope, viewModel, navigator), dialogsHandler) {
            Column(verticalArrangement = Arrangement.spacedBy(1.5.unit)) {
                icon()
                heading()
                description()
                fields()
                actions()
            }
        }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
        // Cancelling the form also ends the extended "creating" state.
        CollapsibleNewEnvironmentForm(
            viewModel = pageViewModel,
            providerViewModel = viewModel,
            dialogsHandler = dialogsHandler,
            coroutineScope = scope,
            extendedBusyState = createAnimationInProgress.value,
            onCancel = handleNewEnvironmentCreated,
        )
        EnvironmentsList(
            viewModel,
            projectsViewModelGetter,
            toolListViewModelGetter,
            environmentListProxy.value,
            highlightNewEnvironment.value,
        )
    }
}

/**
 * Creates a handler that notifies about common errors
 */
fun commonErrorNotifierForProvider(
    scope: CoroutineScope,
    viewModel: DevEnvironmentProviderViewModel,
    navigator: Navigator,
): (Throwable) -> Unit = { error: Throwable -> notifyCommonError(scope, viewModel, navigator, error) }

/**
 * Returns the key for new environment item observation.
 */
private fun RemoteEnvironmentViewState.environmentObservedKey(): String = id.environmentId

/**
 * Returns the id of the environment to hide when animating the progress of the creation of the new environment.
 */
private fun RemoteEnvironmentViewState.environmentToHide() = id

/**
 * Checks if the item is new or not.
 */
private fun MutableSet<String>.isItemObserved(item: RemoteEnvironmentViewState): Boolean = contains(item.environmentObservedKey())
