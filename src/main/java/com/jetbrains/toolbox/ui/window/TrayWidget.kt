/*
 * Runs the tray icon and the popup widget window that the icon opens, raises, hides and closes.
 * Icon clicks, the context menu, active snackbars and UI events all lead into showTrayWidget,
 * toggle, hideTrayWidget or closeTrayWidget, which do their window work through
 * invokeLaterIfNeeded. While a popup is composed, popupDescriptor holds its window, and the
 * content reports Shown, Hidden or Closed to the window manager. The init block's collectors of
 * that state save the widget's state and apply a hide timeout. Each new popup gets a fresh
 * saveable-state registry and navigator, restored from and saved to savedStateHolder under
 * TrayWidgetID.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.snapshotFlow
import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.window.WindowState
import androidx.compose.runtime.saveable.SaveableStateRegistry

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.MutableWindowManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.TrayIconRefProvider
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.ContextMenuItem
import com.jetbrains.toolbox.desktop.TrayIcon
import com.jetbrains.toolbox.desktop.TrayMenuExtraItem
import com.jetbrains.toolbox.desktop.invokeLaterIfNeeded
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.SavedStateHolder
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.resetNavigatorExceptionHandler
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetSize
import com.sun.jna.Pointer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Other code reaches the native tray icon pointer and the widget's navigator through the
 * TrayIconRefProvider and NavigatorHolder members.
 */
class TrayWidget(
  internal val ui: ToolboxUi,
  themeManager: ThemeManager,
  internal val settingsManager: SettingsManager,
  private val uiGlobalStateManager: UIGlobalState,
  private val exitTrigger: ExitTrigger,
  private val i18n: I18n,
  internal val windowManager: WindowManager,
  private val composeWindowManager: ComposeWindowManager,
  private val snackbarItemsProvider: SnackbarItemsProvider,
  private val mainWindowManager: MainWindowManager,
  private val navigatorFactory: NavigatorFactory,
  internal val savedStateHolder: SavedStateHolder,
  internal val statisticsManager: StatisticsManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val trayIconManager: TrayIconManager,
  private val screenManager: ScreenManager,
  extraActions: List<TrayMenuExtraItem>,
  coroutineScope: CoroutineScope
) : TrayIconRefProvider, NavigatorHolder {
  private lateinit var trayIcon: TrayIcon
  /**
   * This is the same object as windowManager, cast once so the widget can push window states.
   * Construction throws ClassCastException if the given manager isn't a MutableWindowManager.
   */
  internal val mutableWindowManager = windowManager as MutableWindowManager

  /**
   * It is set and cleared by the DisposableEffect in showTrayWidgetContent. Show, toggle and both
   * close methods test it to tell whether a popup window exists.
   */
  private var popupDescriptor: WindowDescriptor? = null
  private var _navigator: Navigator? = null
  /**
   * Holds the time in milliseconds of the last popup disposal, which toggle checks. Because it
   * starts at 0, the first toggle is never suppressed.
   */
  private var closeTime = 0L
  internal var registry: SaveableStateRegistry? = null

  /**
   * The list is built once during construction, before the init block hands it to TrayIcon, so a
   * later change to multiWindowMode doesn't alter the menu. Quit always comes last; the
   * multi-window entries and available extra actions sit between it and the first open item.
   */
  private val contextMenuActions = buildList {
    add(ContextMenuItem(i18n.tr("Open Toolbox App")) { coroutineScope.launch { showTrayWidget() } })

    if (settingsManager.settings.value.internal.multiWindowMode) {
      add(ContextMenuItem(i18n.tr("Open Toolbox App")) {
        mainWindowManager.showMainWindow()
        statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_APP)
      })

      add(ContextMenuItem(i18n.tr("Open Settings")) {
        mainWindowManager.showMainWindow(Screen.Settings())
        statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_OPEN_SETTINGS)
      })

      extraActions.forEach { extraAction ->
        if (extraAction.available) {
          add(ContextMenuItem(extraAction.name.localize(i18n), extraAction::execute))
        }
      }
    }
    add(ContextMenuItem(i18n.tr("Quit Toolbox App")) {
      statisticsManager.logger.log(Fus.Counters.WindowManagement.trayIconAction, FusEnums.TrayIconActions.CONTEXT_QUIT)
      exitTrigger.triggerExit("Tray Icon Quit callback invoked")
    })
  }

  init {
    // trayIcon is assigned inside this lambda, so it can only be read after the manager has run
    // it. An icon click goes to toggle, and the show callback passes its point to showTrayWidget.
    trayIconManager.init {
      trayIcon = TrayIcon(themeManager,
                          statisticsManager,
                          osIntegrationManager,
                          ::toggle,
                          { point -> showTrayWidget(point) },
                          { exitTrigger.triggerExit("Tray Icon Quit callback invoked") }, contextMenuActions, coroutineScope)
      trayIcon
    }

    // The show, hide and close requests of the UI events reach the widget. Subscribed at once, so
    // that a request sent right after the start isn't lost.
    coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      uiGlobalStateManager.events.collect(TrayWidgetUiEventCollector(this@TrayWidget))
    }

    // A hidden or closed widget keeps its saved state, and a hidden one is closed after a while.
    coroutineScope.launch {
      windowManager.windowState.collectLatest { TrayWidgetStateSaver(this@TrayWidget)(it) }
    }
    coroutineScope.launch {
      windowManager.windowState.collectLatest { TrayWidgetHideTimeout(this@TrayWidget)(it) }
    }
    coroutineScope.launch {
      snackbarItemsProvider.activeSnackbarExists.collect { activeSnackbarExists ->
        if (activeSnackbarExists) {
          showTrayWidget()
        }
      }
    }
  }

  /**
   * Provides raw access to the tray icon.
   */
  override val trayIconPtr: Pointer
    get() = trayIcon.getTrayIconPtr()

  /**
   * Returns the widget's [Navigator], or `null` while the widget isn't shown.
   */
  override val navigator: Navigator?
    get() = _navigator.takeIf { popupDescriptor != null }

  /**
   * Places the widget near the icon's current location, which requires trayIcon to be assigned.
   */
  suspend fun showTrayWidget(screen: Screen? = null) {
    showTrayWidget(trayIcon.getLocation(), screen)
  }

  /**
   * When a popup exists, a click restores it if it is minimized and closes it otherwise. When no
   * popup exists, the click shows one at trayLocation.
   */
  private fun toggle(trayLocation: Point) = invokeLaterIfNeeded {
    popupDescriptor?.let { window ->
      if (window.isMinimized) {
        window.isMinimized = false
      }
      else {
        closeTrayWidget()
      }
    } ?: run {
      // Ignore toggles within 150 ms of closing the widget
      if (System.currentTimeMillis() - closeTime < 150) return@invokeLaterIfNeeded
      showTrayWidget(trayLocation)
    }
  }

  /**
   * Composes the widget once in a non-focusable, undecorated window, sized without a tray
   * location. The registry and navigator here are locals and are not stored in the registry or
   * _navigator fields.
   */
  fun preloadWidget() {
    Logger.debug { "Preloading widget content" }

    // States restored from savedStateHolder seed the registry, and the predicate keeps
    // SwipeableState values out of what it can save.
    val registry = SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) { it !is SwipeableState<*> }
    // Every save the navigator requests writes the registry's current values back under
    // TrayWidgetID.
    val navigator = navigatorFactory.createNavigator(TrayWidgetID, null) {
      savedStateHolder.saveState(TrayWidgetID, registry.performSave())
    }

    composeWindowManager.showWindow(
      size = calcTrayWidgetSize(),
      focusableWindow = false,
      title = "Toolbox Initialization",
      undecorated = true,
      exceptionHandler = navigator.resetNavigatorExceptionHandler(),
    ) {
      PreloadWidgetWindow(registry, navigator, this@TrayWidget)(it)
    }
  }

  /**
   * An existing popup is un-minimized, or else navigated to screen when one is given; otherwise a
   * new window is created with a size and position derived from trayLocation.
   */
  private fun showTrayWidget(trayLocation: Point, screen: Screen? = null) = invokeLaterIfNeeded {
    val widgetSize = calcTrayWidgetSize(trayLocation)
    val widgetPosition = calcTrayWidgetPosition(trayLocation, widgetSize)

    // The popup has window decorations only on Linux.
    val undecoratedWindow = !OS.isLinux

    // The descriptor is read once before the branch, so the toFront call below reaches only a
    // window that existed on entry; a newly created window isn't raised there.
    val descriptor = popupDescriptor
    descriptor?.let { window ->
      if (window.isMinimized) {
        window.isMinimized = false
      }
      else if (screen != null) {
        _navigator?.navigate(screen)
      }
    } ?: run {
      Logger.info("Creating new widget")
      // Windows uses a DIALOG window, other platforms use a regular WINDOW.

      val registry = SaveableStateRegistry(savedStateHolder.restoreState(TrayWidgetID)) { it !is SwipeableState<*> }
      val navigator = navigatorFactory.createNavigator(TrayWidgetID, initialScreen = screen) {
        savedStateHolder.saveState(TrayWidgetID, registry.performSave())
      }

      // These are stored before the window shows, but the navigator getter still returns null
      // until the content sets popupDescriptor.
      this.registry = registry
      _navigator = navigator

      // Position and window state are remembered only for the undecorated windows off Linux. Size
      // is never remembered, because it is recomputed from trayLocation on each show.
      composeWindowManager.showWindow(
        size = widgetSize,
        position = widgetPosition,
        windowType = if (OS.isWindows) {
          WindowType.DIALOG
        }
        else {
          WindowType.WINDOW
        },
        title = "Toolbox",
        undecorated = undecoratedWindow,
        rememberSize = false,
        rememberPosition = undecoratedWindow,
        rememberState = undecoratedWindow,
        exceptionHandler = navigator.resetNavigatorExceptionHandler(),
      ) { windowDescriptor ->
        showTrayWidgetContent(registry, navigator, windowDescriptor, screen, trayLocation)
      }
    }

    descriptor?.toFront()
  }

  /**
   * Closes the popup only while it is visible and does nothing when there is no popup. Unlike
   * closeTrayWidget, it doesn't catch a failing close.
   */
  internal fun hideTrayWidget() = invokeLaterIfNeeded {
    popupDescriptor?.let { window ->
      if (window.isVisible) {
        Logger.info("Closing widget")
        window.close()
        Logger.info("Widget is closed")
      }
    }
  }

  /**
   * Closes the popup whether or not it is visible. A Throwable from close is logged and not
   * rethrown, and the "closed" message is logged either way.
   */
  internal fun closeTrayWidget() = invokeLaterIfNeeded {
    val window = popupDescriptor ?: return@invokeLaterIfNeeded

    Logger.debug("Closing widget and freeing resources")
    try {
      window.close()
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to close widget")
    }
    Logger.info("Widget is closed")
  }

  /**
   * The widget's window content: the widget UI on [screen] (or the screen the app's state calls
   * for), its snackbars, and the window's state, focus and descriptor reported while it lives.
   */
  @Composable
  private fun showTrayWidgetContent(
    registry: SaveableStateRegistry,
    navigator: Navigator,
    descriptor: WindowDescriptor,
    screen: Screen?,
    trayLocation: Point,
  ) {
    // The registry and navigator are provided only to the widget UI, not to the snackbar
    // subscription below.
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides registry,
      LocalNavigator provides navigator,
    ) {
      ui.TrayWidgetContent(screenManager.initialScreen(screen))
    }
    SubscribeToSnackbarEvents(descriptor, snackbarItemsProvider)
    // The effect is keyed on the descriptor. On disposal, popupDescriptor is cleared, closeTime is
    // recorded for toggle's check, and Closed goes to the window manager, whose state the init
    // block's collectors receive.
    DisposableEffect(descriptor) {
      popupDescriptor = descriptor
      Logger.debug { "Widget shown near $trayLocation" }
      onDispose {
        popupDescriptor = null
        closeTime = System.currentTimeMillis()
        mutableWindowManager.updateWindowState(WindowState.Closed)
      }
    }
    LaunchedEffect(descriptor) {
      // Minimizing counts as hidden, so a minimized popup reports Hidden even though its window
      // still exists.
      snapshotFlow { descriptor.isVisible && !descriptor.isMinimized }.collect { shown ->
        mutableWindowManager.updateWindowState(if (shown) WindowState.Shown else WindowState.Hidden)
      }
    }
    LaunchedEffect(descriptor) {
      // UpdateFocusedStatus runs for the initial focus value and again on every change of it.
      snapshotFlow { descriptor.isFocused }.collect { UpdateFocusedStatus(this@TrayWidget, descriptor)() }
    }
    // Keyed on Unit, so one shown event is logged each time this content enters composition, that
    // is once per new window and not on un-minimize.
    LaunchedEffect(Unit) {
      statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.WIDGET)
    }
  }
}
