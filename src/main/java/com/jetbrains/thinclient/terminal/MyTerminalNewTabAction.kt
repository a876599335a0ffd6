/*
 * Subclasses the terminal new-tab action so that, after the standard update, its button shows no
 * disabled icon and no custom help tooltip.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.terminal.frontend.action.TerminalNewTabAction

internal class MyTerminalNewTabAction : TerminalNewTabAction() {

  override fun update(e: AnActionEvent) {
    // The base update runs first so these overrides replace whatever it set.
    super.update(e)
    // Hide the disabled icon
    e.presentation.disabledIcon = null
    // Hide the help tooltip
    e.presentation.putClientProperty(ActionButton.CUSTOM_HELP_TOOLTIP, null)
  }
}
