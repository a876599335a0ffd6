/*
 * Models the available-tools screen as one of three placeholder states, or a loaded tool list with
 * its connection flag.
 */
package com.jetbrains.toolbox.viewmodel.tools

sealed interface DisplayedAvailable {

    data object InstallationProhibited : DisplayedAvailable

    data object WaitingForTbe : DisplayedAvailable

    data object StillLoading : DisplayedAvailable

    data class Tools(
        val tools: List<AvailableToolViewState>,
        val connectedToTbe: Boolean,
    ) : DisplayedAvailable
}
