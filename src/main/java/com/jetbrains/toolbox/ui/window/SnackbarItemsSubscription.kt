package com.jetbrains.toolbox.ui.window

/**
 * A window's subscription to the snackbars; ended when the window goes.
 */
fun interface SnackbarItemsSubscription {
    fun unsubscribe()
}
