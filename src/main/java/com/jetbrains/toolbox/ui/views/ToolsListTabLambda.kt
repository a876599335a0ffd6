/*
 * Keeps the loading flag, tools list state and progress status, and hands them to
 * ToolsListTabContent when invoked as a composable.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

private class ToolsListTabLambda(
    private val isLoading: Boolean,
    private val toolsList: State<ToolsListViewModel>,
    private val progressStatus: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // State holders are passed rather than their values, so reads happen inside the callee.
        ToolsListTabContent(isLoading, toolsList, progressStatus)
    }
}
