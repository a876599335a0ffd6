/*
 * Wraps the installed-tool context menu in an object that captures the tool state, the view model
 * and every action callback when it is built, so a caller can pass it around and render it later
 * by invoking it inside composition.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

class InstalledToolMenuContent(
    private val toolState: InstalledToolViewState,
    private val toolsListViewModel: ToolsListViewModel,
    private val onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    private val onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    private val quitAction: () -> Unit,
    private val forceQuitAction: () -> Unit,
    private val contextMenuExpandedState: MutableState<Boolean>,
    private val onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {

    @Composable
    operator fun invoke() {
        // Each constructor value goes to InstalledToolMenu unchanged, including
        // contextMenuExpandedState, so the menu receives the same MutableState instance the caller
        // holds rather than a copy.
        InstalledToolMenu(
            toolState = toolState,
            toolsListViewModel = toolsListViewModel,
            onLaunchRequest = onLaunchRequest,
            onUninstallRequest = onUninstallRequest,
            quitAction = quitAction,
            forceQuitAction = forceQuitAction,
            contextMenuExpandedState = contextMenuExpandedState,
            onInstallUnmanagedRequest = onInstallUnmanagedRequest,
        )
    }
}
