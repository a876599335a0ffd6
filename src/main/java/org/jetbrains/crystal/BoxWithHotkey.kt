/*
 * Registers keyboard shortcuts for as long as a composable stays in the composition, and shows
 * content with a hotkey tooltip whose keys run an action. Each shortcut added in a subscription
 * block is recorded in a list and removed from the key event handler on disposal.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.input.Hotkey

@Composable
fun DisposableShortcutSubscription(vararg input: Any?, block: ShortcutSubscriptionScope.() -> Unit) {
  val keyEventHandler = LocalKeyEventHandler.current

  // When any input changes, the previous shortcuts are removed before the block runs again.
  DisposableEffect(*input) {
    val list: MutableList<Shortcut> = mutableListOf()
    ShortcutSubscriptionScope(keyEventHandler, list).block()
    onDispose {
      for (shortcut in list) {
        keyEventHandler.removeShortcut(shortcut)
      }
    }
  }
}

@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
  DisposableShortcutSubscription(hotkey) {
    addShortcut(hotkey, action = action)
    // Aliases trigger the same action as the main hotkey.
    for (alias in hotkey.aliases) {
      addShortcut(alias, action = action)
    }
  }
}

@Composable
fun BoxWithHotkey(
  hotkey: Hotkey,
  tooltip: String,
  modifier: Modifier = Modifier,
  action: () -> Unit,
  block: @Composable () -> Unit,
) {
  TooltipArea(tooltip = { HotkeyTooltip(tooltip, hotkey) }, modifier = modifier) { block() }
  HotkeyEffect(hotkey, action)
}
