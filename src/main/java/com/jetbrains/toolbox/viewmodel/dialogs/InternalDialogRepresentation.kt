/*
 * Pairs a dialog view model with the suspend function that waits for it to close.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

class InternalDialogRepresentation(
    val viewModel: DialogViewModel,
    private val awaitClosedImpl: suspend () -> Unit
) {
    suspend fun awaitClosed() {
        awaitClosedImpl()
    }
}
