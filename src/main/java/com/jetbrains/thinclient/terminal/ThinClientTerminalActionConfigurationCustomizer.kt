/*
 * The customize and unregisterActions paths share only the action ID constant and the logger.
 * Unregistering depends on the current action's type, so it does something only after customize
 * has installed the subclass.
 */
package com.jetbrains.thinclient.terminal

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ex.ActionRuntimeRegistrar
import com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer
import com.intellij.openapi.actionSystem.impl.DynamicActionConfigurationCustomizer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.terminal.frontend.action.TerminalNewTabAction

private const val TERMINAL_NEW_TAB_ACTION_ID = "Terminal.NewTab"

private val logger: Logger = Logger.getInstance(ThinClientTerminalActionConfigurationCustomizer::class.java)

/**
 * Replaces the 'Terminal.NewTab' action with [MyTerminalNewTabAction] and restores the original one on unregistration.
 */
class ThinClientTerminalActionConfigurationCustomizer : DynamicActionConfigurationCustomizer,
                                                        ActionConfigurationCustomizer.LightCustomizeStrategy {

  override suspend fun customize(actionRegistrar: ActionRuntimeRegistrar) {
    logger.trace("Patch action '$TERMINAL_NEW_TAB_ACTION_ID'...")
    actionRegistrar.replaceAction(TERMINAL_NEW_TAB_ACTION_ID, MyTerminalNewTabAction())
  }

  override fun unregisterActions(actionManager: ActionManager) {
    // This returns early unless the subclass is installed, so a different action registered under
    // this ID is left untouched and a second unregistration does nothing.
    if (actionManager.getAction(TERMINAL_NEW_TAB_ACTION_ID) !is MyTerminalNewTabAction) return
    logger.trace("Restore action '$TERMINAL_NEW_TAB_ACTION_ID'...")
    // A fresh TerminalNewTabAction instance is registered, not the object that was replaced during
    // customize.
    actionManager.replaceAction(TERMINAL_NEW_TAB_ACTION_ID, TerminalNewTabAction())
  }
}
