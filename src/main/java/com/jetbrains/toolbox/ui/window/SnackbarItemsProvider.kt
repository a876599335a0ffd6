/*
 * Exposes whether a snackbar is active and lets consumers subscribe to snackbar events.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.SnackbarEventsConsumer

import kotlinx.coroutines.flow.StateFlow

interface SnackbarItemsProvider {
    val activeSnackbarExists: StateFlow<Boolean>

    fun subscribe(eventsConsumer: SnackbarEventsConsumer): SnackbarItemsSubscription
}
