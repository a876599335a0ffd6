/*
 * Exposes cleanup state as a StateFlow and takes requests to delete one listed frontend tool or
 * all of them, each tagged with a UI generator.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.fus.FusEnums

import kotlinx.coroutines.flow.StateFlow

interface FrontendToolCleanupViewModel {

    val state: StateFlow<FrontendToolCleanupViewState>

    fun deleteFrontendTool(
        frontendTool: FrontendToolCleanupViewState.FrontendTool,
        uiGenerator: FusEnums.UIGenerator,
    )

    fun deleteAllFrontendTools(
        uiGenerator: FusEnums.UIGenerator,
    )
}
