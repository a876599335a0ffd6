/*
 * Dialog model for a concurrent connection to an address, returning the user's Boolean decision
 * through answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ConcurrentAgentConnectionDialogViewModel(
    val address: String,
    private val identity: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
