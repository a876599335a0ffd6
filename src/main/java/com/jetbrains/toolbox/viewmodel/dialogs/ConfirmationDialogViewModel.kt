/*
 * Generic confirmation dialog with a caller-supplied title, text and button labels; answer
 * receives the Boolean result.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ConfirmationDialogViewModel(
    val title: String,
    val text: String,
    val okButtonText: String,
    val cancelButtonText: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
