@file:JvmName("SnackbarEventsConsumerKt")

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

/**
 * Builds a consumer that forwards each call unchanged to the given lambdas, without declaring a
 * subclass.
 */
fun SnackbarEventsConsumer(
    showMethod: suspend (SnackbarInfo) -> SnackbarResult,
    dismissMethod: (SnackbarInfo) -> Unit,
): SnackbarEventsConsumer {
    return object : SnackbarEventsConsumer {
        override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult = showMethod(info)

        override fun dismissSnackbar(info: SnackbarInfo) = dismissMethod(info)
    }
}
