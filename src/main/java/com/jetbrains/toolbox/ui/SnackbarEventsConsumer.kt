package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

/**
 * Passes shown SnackbarInfo to the UI side.
 */
interface SnackbarEventsConsumer {

    /**
     * Shows the given SnackbarInfo on the UI side and returns the SnackbarResult produced by a user.
     */
    suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult

    /**
     * Dismisses the given SnackbarInfo on the UI side.
     */
    fun dismissSnackbar(info: SnackbarInfo)
}
