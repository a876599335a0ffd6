package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription

/**
 * A problem of the environment that the client shows, with the actions that fix it.
 */
data class EnvironmentIssue(
    val description: LocalizableString,
    val fixes: List<RunnableActionDescription>,
    val isFatal: Boolean = false,
    val isTransient: Boolean = false
)
