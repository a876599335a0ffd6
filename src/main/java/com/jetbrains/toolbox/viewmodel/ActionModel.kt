/*
 * Wraps an ActionDescription into a model a view can render and run. The companion factory copies
 * flags from runnable actions and gives every other action fixed defaults. The derived properties
 * mark the action as a delimiter, a toggle or read-only, and run() executes it only when it is
 * enabled and valid.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.api.ui.actions.ActionDelimiter
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.ui.ToggleAction
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import kotlinx.coroutines.flow.MutableStateFlow

data class ActionModel(
    val text: String,
    private val action: ActionDescription,
    val parentDuplicate: Boolean,
    val enabled: Boolean,
    val dangerous: Boolean,
    val shouldClosePage: Boolean,
    val suitableForEnvironmentView: Boolean,
    private val onError: (Throwable) -> Unit = { },
) {
    val delimiter = action is ActionDelimiter
    val toggle: MutableStateFlow<Boolean>? = (action as? ToggleAction)?.state
    // True for any action that is neither a delimiter nor a RunnableActionDescription, for example
    // a plain label entry.
    val readOnly = !delimiter && action !is RunnableActionDescription
    // Null for non-runnable actions or when the runnable action has no icon; otherwise the icon is
    // wrapped in a DataUrl.
    val icon: DataUrl? = (action as? RunnableActionDescription)?.icon?.let(::DataUrl)

    fun run(): Boolean {
        // Non-runnable actions, such as delimiters, do nothing and report false.
        val runnableAction = action as? RunnableActionDescription ?: return false
        // Because of short-circuiting, validate() is never called for a disabled action. The
        // method returns true only after run() has been invoked.
        if (runnableAction.isEnabled && runnableAction.validate()) {
            runnableAction.run()
            return true
        }
        return false
    }

    companion object {
        fun fromActionDescription(action: ActionDescription, i18n: I18n): ActionModel =
            if (action is RunnableActionDescription) {
                ActionModel(
                    action.label.localize(i18n),
                    action,
                    action.isParentDuplicate,
                    action.isEnabled,
                    action.isDangerous,
                    action.shouldClosePage,
                    action.isSuitableForEnvironmentView
                )
            } else {
                // Non-runnable actions get parentDuplicate false, enabled true, dangerous false,
                // shouldClosePage false and suitableForEnvironmentView true.
                ActionModel(action.label.localize(i18n), action, false, true, false, false, true)
            }
    }
}
