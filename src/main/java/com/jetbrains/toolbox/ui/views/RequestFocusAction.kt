package com.jetbrains.toolbox.ui.views

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

/**
 * Focuses the provided [FocusRequester] when invoked.
 *
 * @property focusRequester The [FocusRequester] to request focus for.
 */
internal class RequestFocusAction(
    private val focusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Focus is requested each time the action runs.
        focusRequester.requestFocus()
    }
}
