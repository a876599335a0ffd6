/*
 * Opens the main window, or brings it forward, on the UI thread. If a window is already visible,
 * it optionally navigates the existing navigator to the requested screen and raises the window.
 * Otherwise it restores saved widget state, builds a navigator whose callback writes that state
 * back, and asks the compose window manager to show a centered window. The window descriptor is
 * set only while that window's composition is alive, and the navigator is exposed only while a
 * descriptor exists.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import com.jetbrains.toolbox.desktop.invokeLaterIfNeeded
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_HEIGHT
import com.jetbrains.toolbox.ui.APP_FULL_WINDOW_WIDTH
import com.jetbrains.toolbox.ui.LocalMainWindowManager
import com.jetbrains.toolbox.ui.SavedStateHolder
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler

import org.jetbrains.crystal.WindowDescriptor

class MainWindowManagerImpl(
    private val ui: ToolboxUi,
    private val i18n: I18n,
    private val composeWindowManager: ComposeWindowManager,
    private val screenManager: ScreenManager,
    private val snackbarItemsProvider: SnackbarItemsProvider,
    private val navigatorFactory: NavigatorFactory,
    private val savedStateHolder: SavedStateHolder,
    private val statisticsManager: StatisticsManager
) : MainWindowManager {
    /**
     * Observable holder of the current window descriptor; it is null whenever no main window is
     * composed.
     */
    private val _windowDescriptorState = mutableStateOf<WindowDescriptor?>(null)
    override val windowDescriptorState: State<WindowDescriptor?> = _windowDescriptorState

    private var windowDescriptor by _windowDescriptorState

    private var _navigator: Navigator? = null
    override val navigator: Navigator?
        get() {
            // _navigator keeps the last navigator after the window closes, so this returns null in
            // that case to stop callers from navigating a window that is gone.
            val navigator =_navigator
            return if(navigator != null && windowDescriptor != null) navigator else null
        }

    override fun showMainWindow(screen: Screen?) {
        invokeLaterIfNeeded {
            // A visible window is reused, and a null screen just raises it without navigating.
            if (windowDescriptor?.isVisible == true) {
                _navigator?.let {
                    if (screen != null) {
                        it.navigate(screen)
                    }
                }
                windowDescriptor?.toFront()
                return@invokeLaterIfNeeded
            }

            val size = DpSize(APP_FULL_WINDOW_WIDTH, APP_FULL_WINDOW_HEIGHT)
            // The registry is seeded from state saved under MainWindowID, and the predicate
            // refuses SwipeableState values, so those are never saved.
            val widgetRegistry = SaveableStateRegistry(savedStateHolder.restoreState(MainWindowID)) {
                it !is SwipeableState<*>
            }

            // The callback saves the registry contents back under MainWindowID; the navigator
            // decides when it runs.
            val navigator = navigatorFactory.createNavigator(MainWindowID, screen) {
                savedStateHolder.saveState(MainWindowID, widgetRegistry.performSave())
            }

            // Stored before the window is shown so that later calls reach this navigator once the
            // descriptor is set.
            _navigator = navigator

            composeWindowManager.showWindow(
                size,
                minimumSize = size,
                position = WindowPosition(Alignment.Center),
                title = i18n.tr("Toolbox"),
                exceptionHandler = navigator.resetNavigatorExceptionHandler(),
                onCreatedUiEffect = {
                    CompositionLocalProvider(
                        LocalSaveableStateRegistry provides widgetRegistry,
                        LocalNavigator provides rememberSaveable { navigator },
                        LocalMainWindowManager provides this@MainWindowManagerImpl
                    ) {
                        ui.FullWindowContent(screenManager.initialScreen(screen))
                    }

                    DisposableEffect(it) {
                        // Clearing the descriptor on dispose makes the navigator getter return
                        // null, and the next call builds a fresh window.
                        windowDescriptor = it

                        onDispose { windowDescriptor = null }
                    }

                    SubscribeToSnackbarEvents(it, snackbarItemsProvider)

                    LaunchedEffect(Unit) {
                        // Keyed on Unit, so it logs once for each composition of this window.
                        statisticsManager.logger.log(
                            Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.MAIN_WINDOW
                        )
                    }
                }
            )
        }
    }
}
