/*
 * Describes the update dialog's text and which of its two actions, update and postpone, are
 * offered.
 */
package com.jetbrains.toolbox.viewmodel

data class ToolboxVersionUpdateDialogState(
  val title: String,
  val text: String,
  val notice: String?,
  val actionsEnabled: Boolean,
  val hasUpdateAction: Boolean,
  val hasPostponeAction: Boolean
) {
  /**
   * Computed on every read, so it is false only when both action flags are false.
   */
  val hasActions: Boolean get() = hasUpdateAction || hasPostponeAction
}
