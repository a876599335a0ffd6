/*
 * Dialog state carrying a key path, a failure reason and a no-argument callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAddFailureDialogViewModel(
    val keyPath: String,
    val reason: String,
    val answer: () -> Unit
) : DialogViewModel
