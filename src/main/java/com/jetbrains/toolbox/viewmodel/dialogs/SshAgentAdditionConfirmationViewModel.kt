/*
 * Dialog state pairing a key path with a callback that takes a boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAgentAdditionConfirmationViewModel(
    val keyPath: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
