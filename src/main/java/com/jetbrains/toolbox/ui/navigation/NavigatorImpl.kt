/*
 * Tracks one window's current screen in a StateFlow and keeps a stack of earlier screens with
 * their titles, oldest first. navigate pushes the current screen, or clears the stack for a
 * top-level screen. back pops the stack and falls back to Screen.Main when it is empty. After each
 * successful change, the stack plus the current screen is saved through NavigationStackStorage
 * under the window id, and then onAfterNavigate receives the context. Construction can restore a
 * saved stack, in which case its last entry becomes the current screen.
 */
@file:JvmName("NavigatorImplKt")

package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.navigation.route.NavigationStackStorage
import com.jetbrains.toolbox.ui.window.WindowID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * Manages screen navigation with back navigation support.
 * Navigation events trigger [onAfterNavigate] after state changes.
 */
class NavigatorImpl(
  initialScreen: Screen,
  selectedMainPageTab: Tab,
  private val onBeforeNavigate: () -> Unit,
  private val onAfterNavigate: (NavigationContext) -> Unit,
  val id: WindowID?,
  private val navigationStackStorage: NavigationStackStorage,
  restoreStackIfAvailable: Boolean
) : Navigator {

  // The stack must be stored in navigation order: oldest to newest.
  // The currentScreen is not contained in this list.
  private val navigationStack: ArrayDeque<ScreenWithTitle>

  /**
   * Written only inside the synchronized blocks of navigate and back, so the screen and the stack
   * change together.
   */
  private val _current: MutableStateFlow<Screen>

  /**
   * Cleared to notr("") on each forward navigation; back takes the title stored with the popped
   * entry.
   */
  override var currentScreenTitle: LocalizableString

  override val current: StateFlow<Screen>

  override val previousScreen: ScreenWithTitle?
    get() = navigationStack.lastOrNull()

  /**
   * Changed only while Screen.Main is current, and read by backLabel.
   */
  private var mainPageTab: Tab

  init {
    // A restore is attempted whenever id is non-null, but the result is used only when
    // restoreStackIfAvailable is true.
    val stack = id?.let { navigationStackStorage.restore(it) }

    if (restoreStackIfAvailable && stack != null) {
      // Example: a saved list [A, B, C] gives C as current and [A, B] as the stack. An empty list
      // falls back to initialScreen.
      val currentScreenWithTitle = stack.lastOrNull()

      _current = MutableStateFlow(currentScreenWithTitle?.screen ?: initialScreen)
      navigationStack = ArrayDeque(stack.dropLast(1))
      currentScreenTitle = currentScreenWithTitle?.title ?: notr("")
    } else {
      _current = MutableStateFlow(initialScreen)
      navigationStack = ArrayDeque()
      currentScreenTitle = notr("")
    }

    current = _current.asStateFlow()

    mainPageTab = selectedMainPageTab
    // Saves at once, so a fresh start overwrites any older saved stack for this window.
    storeStack()
  }

  override fun navigate(screen: Screen, force: Boolean, generator: FusEnums.UIGenerator) {
    // Runs before the checks below, so it fires even for a same-id or blocked navigation that then
    // returns.
    onBeforeNavigate()
    if (_current.value.id == screen.id) {
      return
    }

    // force skips the allowNavigation block.
    if (!_current.value.allowNavigation && !force) {
      Logger.debug("Trying to navigate away from a blocking screen ${_current.value.id}")
      return
    }

    // storeStack and the callback run after the lock is released.
    val newNavigationContext = synchronized(this) {
      val previousScreen = _current.value
      // Clearing the history means back from a top-level screen lands on the Screen.Main fallback.
      if (screen is Screen.TopLevelScreen) {
        navigationStack.clear()
      } else {
        navigationStack.addLast(ScreenWithTitle(_current.value, currentScreenTitle))
      }

      Logger.info("NAVIGATION: ${previousScreen::class.simpleName} ==> $screen")
      _current.value = screen
      currentScreenTitle = notr("")

      NavigationContext(previousScreen, screen, generator)
    }

    storeStack()
    onAfterNavigate(newNavigationContext)
  }

  /**
   * Example: if the previous screen is Screen.Main, the label is the translated tab name.
   * Otherwise it is the previous entry's title, or "Back" when the stack is empty.
   */
  override val backLabel: LocalizableString
    get() = when {
      previousScreen?.screen == Screen.Main -> {
        trl(mainPageTab.name)
      }
      else -> {
        previousScreen?.title ?: trl("Back")
      }
    }

  override fun changeTab(tab: Tab) {
    val screen = current.value

    if (screen == Screen.Main) {
      onBeforeNavigate()
      mainPageTab = tab
    }
  }

  override fun back(force: Boolean, generator: FusEnums.UIGenerator) {
    val newNavigationContext = synchronized(this) {
      val previous = _current.value
      if (!previous.allowNavigation && !force) {
        Logger.debug("Trying to navigate away from a blocking screen ${previous.id}")
        // Non-local return from the inline lambda, so nothing is stored and onAfterNavigate is not
        // called.
        return
      }

      val backScreen = navigationStack.removeLastOrNull()
        ?: ScreenWithTitle(screen = Screen.Main, title = trl(""))

      Logger.info("NAVIGATION: ${backScreen.screen} <== ${previous::class.simpleName}")
      _current.value = backScreen.screen
      currentScreenTitle = backScreen.title

      NavigationContext(previous, backScreen.screen, generator)
    }

    storeStack()
    onAfterNavigate(newNavigationContext)
  }

  /**
   * Store navigation stack including the current screen as topmost entry.
   */
  private fun storeStack() {
    // Without a window id nothing is persisted.
    id?.let {
      val navigationStackWithCurrentScreen =
        navigationStack.toList() + ScreenWithTitle(
          current.value, currentScreenTitle)
      navigationStackStorage.store(it, navigationStackWithCurrentScreen)
    }
  }
}

/** Navigator instance CompositionLocal without default value */
val LocalNavigator: ProvidableCompositionLocal<Navigator> = compositionLocalOf {
  // Reading this without a provider throws.
  error("Navigator not set")
}

/**
 * Window exception handler that navigates back to main screen on uncaught exception.
 */
fun Navigator.resetNavigatorExceptionHandler(): WindowExceptionHandler = WindowExceptionHandler { e ->
  navigate(Screen.Main)
  // Rethrows after navigating, so the exception still propagates.
  throw e
}
