/*
 * Dialog state pairing a reason text with a callback that takes a boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ToolInstallationMayFailDialogViewModel(
    val reason: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
