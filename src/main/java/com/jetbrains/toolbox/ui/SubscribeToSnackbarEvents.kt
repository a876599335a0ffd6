/*
 * Connects the app's snackbar events to this window's snackbar host for as long as the composable
 * stays in composition.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.WindowSnackbarPresenter

import org.jetbrains.crystal.WindowDescriptor

/**
 * Shows the app's snackbars in this window's scaffold while the window is composed.
 */
@Composable
fun SubscribeToSnackbarEvents(descriptor: WindowDescriptor, snackbarItemsProvider: SnackbarItemsProvider) {
    val presenter = WindowSnackbarPresenter(LocalSnackbarHostState.current)
    // Resubscribes whenever the descriptor or presenter key changes, after disposing of the
    // previous subscription.
    DisposableEffect(descriptor, presenter) {
        val subscription = snackbarItemsProvider.subscribe(
            SnackbarEventsConsumer(presenter::showSnackbar, presenter::dismissSnackbar)
        )
        // Unsubscribing on dispose stops events from reaching a presenter whose window has left
        // composition.
        onDispose { subscription.unsubscribe() }
    }
}
