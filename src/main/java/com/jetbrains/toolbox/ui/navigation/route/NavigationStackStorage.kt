package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle
import com.jetbrains.toolbox.ui.window.WindowID

/**
 * Handles storing and restoring navigation stack state.
 */
class NavigationStackStorage(
  private val stateManager: ApplicationStateManager,
  private val screenSerializer: ScreenSerializer,
) {
  /**
   * Store navigation stack for the given window.
   */
  fun store(id: WindowID, stack: List<ScreenWithTitle>) {
    // Screens the serializer returns null for are dropped. If that drops the current screen,
    // restore treats the previous entry as current.
    val newState = id.name to stack.mapNotNull { screenWithTitle ->
      screenSerializer.serialize(screenWithTitle.screen)?.let { screenUrl ->
        ApplicationState.Screen(screenUrl, screenWithTitle.title.toDto())
      }
    }

    // Map plus replaces only this window's entry and keeps stacks of other windows.
    stateManager.updateState { state ->
      state.copy(state.navigationStacks + newState)
    }
  }

  /**
   * Restore navigation stack for the given window.
   * Returns null if no stack was saved.
   */
  fun restore(id: WindowID): List<ScreenWithTitle>? {
    // An empty list is returned when a saved stack is empty; null only when nothing is saved.
    val stack = stateManager.state.value.navigationStacks[id.name] ?: return null

    return stack.mapNotNull {
      // Entries whose URL no longer deserializes are skipped.
      val screen = screenSerializer.deserialize(it.url)
      screen?.let { _ -> ScreenWithTitle(screen, it.title.toLocalizableString()) }
    }
  }
}
