/*
 * Watches channel transitions and acts on each one that ends in Uninstalled. It looks up the
 * tool's uninstall feedback in the enabled tools and checks that no other channel of the same tool
 * is still installed. It then shows a snackbar in its own coroutine and opens the feedback URL
 * only when the user takes the primary action.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * When a tool whose feed entry asks for uninstall feedback is uninstalled, offers to open the
 * feedback page.
 */
class UninstallFeedbackNotifier(
    transitions: SharedFlow<TransitionEvent<State, ChannelEvent>>,
    private val localTools: StateFlow<Map<ChannelId, ChannelState>>,
    private val enabledToolsState: StateFlow<AvailableTools>,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val coroutineScope: CoroutineScope,
) {
    init {
        coroutineScope.launch {
            transitions.collect { transition ->
                val uninstalled = transition.to as? ChannelState.Uninstalled ?: return@collect
                val toolId = uninstalled.tool.toolId
                // Stops here when the tool isn't among the enabled tools, or when it has no
                // uninstall options or no feedback entry.
                val feedback = enabledToolsState.value.tools[toolId]?.tool?.uninstall?.feedback ?: return@collect
                // Another channel of the same tool still installed: no feedback about the tool yet.
                if (localTools.value.values.any { it !is ChannelState.Uninstalled && it.tool.toolId == toolId }) return@collect
                // The snackbar runs in a separate launch so that the collector doesn't wait on the
                // user, and later transitions are handled in the meantime.
                coroutineScope.launch {
                    if (snackbarManager.showSnackbar(snackbarManager.uninstallFeedback(uninstalled.tool.toolName)) == SnackbarResult.PrimaryAction) {
                        urlHandler.openUrl(feedback.url)
                    }
                }
            }
        }
    }
}
