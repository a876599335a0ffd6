/*
 * Pairs a live title flow with an optional progress model for an install progress view.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import kotlinx.coroutines.flow.StateFlow

data class InstallProgressViewState(
    val title: StateFlow<String>,
    val actionProgress: ActionProgressViewModel?
)
