/*
 * Dialog state with a host, an optional user and port, and a boolean answer callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshEnvironmentAdditionDialogViewModel(
    val host: String,
    val user: String?,
    val port: Int?,
    val answer: (Boolean) -> Unit,
) : DialogViewModel
