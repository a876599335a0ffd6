@file:JvmName("SnackbarEventsConsumerKt")

package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult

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
