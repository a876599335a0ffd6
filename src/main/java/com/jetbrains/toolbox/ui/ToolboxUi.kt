/*
 * Builds the Toolbox UI for two hosts: a narrow tray flyout and a wide full window that adds a
 * provider sidebar. Both entry points set LocalIsWideMode and then call MainContent. MainContent
 * composes the dialog host and a body that renders the navigator's current screen. It also starts
 * the navigation effect for the requested screen and keeps the window hotkeys registered while it
 * stays composed. The navigator comes from LocalNavigator. Work that must outlive a single effect
 * runs in the class's named coroutine scope.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.checkForUpdates
import com.jetbrains.toolbox.ui.navigation.navigateBack
import com.jetbrains.toolbox.ui.navigation.navigateToGateway
import com.jetbrains.toolbox.ui.navigation.navigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.navigateToSettings
import com.jetbrains.toolbox.ui.navigation.quitApp
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.WideModeSidebar

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import org.jetbrains.crystal.KeyEventHandler
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.input.Hotkey

/**
 * Hosts the toolbox UI surfaces:
 * the full window (wide mode, with side bar)
 * or the tray icon flyout widget
 */
class ToolboxUi internal constructor(
    val applicationsRefresher: ApplicationsRefresher,
    val osIntegrationManager: OSIntegrationManager,
    val urlHandler: UrlHandler,
    val snackbarManager: SnackbarManagerImpl,
    private val settingsManager: SettingsManager,
    val storageManager: StorageManager,
    val statisticsManager: StatisticsManager,
    val uiGlobalStateManager: UIGlobalState,
    val environmentManager: DevEnvironmentManager,
    val windowManager: WindowManager,
    val pluginViewManager: PluginViewManager,
    val providerViewManager: ProviderViewManager,
    val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    internal val toolViewManager: ToolViewManager,
    val toolboxAppViewManager: ToolboxAppViewManager,
    val projectViewManager: ProjectViewManager,
    val screenManager: ScreenManager,
    val exitTrigger: ExitTrigger,
    val welcomeScreenManager: WelcomeScreenManager,
    private val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    val appRestartInhibitor: AppRestartInhibitor,
    val trayIconManager: TrayIconManager,
) {

    /**
     * The injected scope with a "Toolbox UI" coroutine name added. The settings dialog view model,
     * the snackbar launch and the refresh-scheduling hotkey all use this scope.
     */
    val coroutineScope: CoroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    @Composable
    fun TrayWidgetContent(initScreen: Screen?) {
        // Descendants read the mode from LocalIsWideMode; it must match the wideMode argument
        // passed to MainContent.
        CompositionLocalProvider(LocalIsWideMode provides false) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Turns the nullable requested screen into a concrete Screen through
                // screenManager, because MainContent needs a non-null one.
                val initialScreen = screenManager.initialScreen(initScreen)
                MainContent(initialScreen, wideMode = false)
            }
        }
    }

    @Composable
    fun FullWindowContent(initScreen: Screen) {
        CompositionLocalProvider(LocalIsWideMode provides true) {
            MainContent(initScreen, wideMode = true)
        }
    }

    @Composable
    private fun MainContent(screen: Screen, wideMode: Boolean) {
        // Remembered, so the mapped flow is built once rather than on every recomposition. It
        // narrows the settings to the internal enabled and gateway flags that the hotkeys depend
        // on.
        val partialInternalSettingsState = remember {
            settingsManager.settings.mapState {
                PartialInternalSettings(
                    it.internal.enabled,
                    it.internal.gateway
                )
            }
        }.collectAsState()

        // Composed ahead of the body in both modes, with a settings view model bound to the UI
        // scope.
        DialogHost(toolboxAppViewManager.settingsViewModel(coroutineScope))
        if (wideMode) {
            // In wide mode the sidebar sits at the start of the row and the screen body follows
            // it.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Provider list
                WideModeSidebar(
                    providerViewManager.providersListView(),
                    toolboxAppViewManager.selfUpdateViewModel()
                )

                MainScreenBody(isWide = true)
            }
        } else {
            MainScreenBody(isWide = false)
        }

        val navigator = LocalNavigator.current

        // Keyed on screen, so passing a different initial screen cancels the running effect and
        // starts mainContentEffect again. Recomposing with the same screen leaves the effect
        // running.
        LaunchedEffect(screen) {
            with(navigator) {
                mainContentEffect(screen)
            }
        }

        val windowDescriptor = LocalWindowDescriptor.current

        // Passes the current value rather than the State. A change in either flag therefore
        // recomposes here with a new key for the registration effect.
        RegisterActions(windowDescriptor, navigator, partialInternalSettingsState.value, wideMode)
    }

    @Composable
    private fun RegisterActions(
        windowDescriptor: WindowDescriptor,
        navigator: Navigator,
        partialInternalSettings: PartialInternalSettings,
        wideMode: Boolean
    ) {
        val keyEventHandler = LocalKeyEventHandler.current
        // Registered again whenever any of the captured values changes
        LaunchedEffect(keyEventHandler, navigator, wideMode, windowDescriptor, partialInternalSettings) {
            // Never returns on its own. When a key changes or the content leaves composition, the
            // effect is cancelled and its finally block removes the shortcuts it added.
            keyEventHandler.registerActionsEffect(
                navigator,
                wideMode,
                windowDescriptor,
                partialInternalSettings
            )
        }
    }

    @Composable
    private fun MainScreenBody(
        isWide: Boolean
    ) {
        val saveableStateHolder = rememberSaveableStateHolder()
        val navigator = LocalNavigator.current

        val currentScreen by navigator.current.collectAsState()
        // Maps the current screen to its environment id, or to null for any screen that is not a
        // remote environment screen. The mapper lambda is remembered so the same function instance
        // is reused.
        val currentId = navigator.current.mapState(
            remember<(Screen) -> DevEnvironmentId?> { { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId } }
        ).collectAsState()
        // Runs on every recomposition of this body. When no remote environment screen is shown, it
        // reports null.
        visibilityManager.notifyEnvironmentOpened(currentId.value)
        // Keys saved UI state by screen id, so returning to a screen with the same id restores its
        // rememberSaveable values.
        saveableStateHolder.SaveableStateProvider(key = currentScreen.id) {
            navigator.mainScreenBodyContent(currentScreen, isWide)
        }
    }

    @Composable
    fun <T> Screen.RemoteEnvironmentScreen.withEnvironmentManagerOrElse(
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null
    ): T? {

        val id = devEnvironmentId
        val envView = id?.let { environmentViewManagerFactory.create(it) }
        // There are three cases, and the elvis at the end covers all of them. If the id exists and
        // the factory returns a view manager, the result is the block's result. If the block
        // returns null, orElse is used instead. If the id exists but the factory returns null, a
        // snackbar is shown, the navigator goes back and the result comes from orElse. With no id,
        // only orElse runs. When orElse is absent, the result is null.
        return if (id != null && envView != null) {
            block(id, envView)
        } else if (id != null) {
            val navigator = LocalNavigator.current
            // Keyed on the id, so the snackbar and back navigation happen once per missing
            // environment, not on each recomposition.
            LaunchedEffect(id) {
                // Launched in the class scope rather than the effect's own scope. The effect can
                // be cancelled once going back removes this screen, and that must not stop the
                // snackbar.
                coroutineScope.launch {
                    snackbarManager.showSnackbar(
                        snackbarManager.environmentNotAvailable(this@withEnvironmentManagerOrElse.devEnvironmentId.toString())
                    )
                }
                navigator.back()
            }
            null
        } else {
            null
        } ?: orElse?.invoke()
    }

    @Composable
    private fun Navigator.mainScreenBodyContent(currentScreen: Screen, isWide: Boolean) =
        MainScreenBodyContent(currentScreen, this@ToolboxUi, isWide, this)

    /**
     * Registers the window's hotkeys until the effect is cancelled: back, settings, the kitchen sink
     * and the providers (with the internal settings on), update check and quit. Escape on the main
     * screen of the widget closes it.
     */
    private suspend fun KeyEventHandler.registerActionsEffect(
        navigator: Navigator,
        wideMode: Boolean,
        windowDescriptor: WindowDescriptor,
        partialInternalSettings: PartialInternalSettings,
    ) {
        // Each action returns true when it handled the key. Returning false reports the key as
        // unhandled, so it can be processed elsewhere.
        val shortcuts = listOf(
            Shortcut(navigateBack, false) {
                when {
                    // Back works like this: on any non-main screen it navigates back. On the main
                    // screen of the widget it closes the window. On the main screen in wide mode
                    // it reports the key unhandled.
                    navigator.current.value != Screen.Main -> navigator.back(generator = FusEnums.UIGenerator.HOTKEY)
                    !wideMode -> windowDescriptor.close()
                    else -> return@Shortcut false
                }
                true
            },
            Shortcut(navigateToSettings, false) {
                navigator.navigate(Screen.Settings(), generator = FusEnums.UIGenerator.HOTKEY)
                true
            },
            Shortcut(navigateToKitchenSink, false) {
                // Navigates only when internal settings are enabled and returns that same flag.
                // With the flag off, the key passes through unhandled.
                if (partialInternalSettings.enabled) navigator.navigate(Screen.KitchenSink, generator = FusEnums.UIGenerator.HOTKEY)
                partialInternalSettings.enabled
            },
            Shortcut(navigateToGateway, false) {
                // Works the same way as the kitchen sink hotkey, but depends on the gateway flag.
                if (partialInternalSettings.gateway) navigator.navigate(Screen.GatewayPlugins, generator = FusEnums.UIGenerator.HOTKEY)
                partialInternalSettings.gateway
            },
            Shortcut(checkForUpdates, false) {
                // Shortcut actions cannot suspend, so the refresh is scheduled in the UI scope and
                // the action returns at once.
                coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
                true
            },
            Shortcut(quitApp, false) {
                exitTrigger.triggerExit("Quit hotkey")
                true
            },
        )
        // All six shortcuts are added before suspending. The same list instances are removed later
        // in the finally block.
        shortcuts.forEach(::addShortcut)
        try {
            awaitCancellation()
        } finally {
            shortcuts.forEach(::removeShortcut)
        }
    }

    /**
     * Wraps a hotkey, a preview-event flag and an action into a Shortcut and registers it. The
     * flag defaults to false, as in every shortcut above.
     */
    private fun KeyEventHandler.addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean) {
        addShortcut(
            Shortcut(
                hotkey,
                onPreviewEvent,
                action
            )
        )
    }
}
