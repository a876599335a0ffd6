/*
 * Dialog model with live body text, an optional error, and a callback flow that is null when no
 * input is requested.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import kotlinx.coroutines.flow.StateFlow

data class AuthenticationDialogViewModel(
    val environmentId: String,
    val body: StateFlow<String>,
    val error: StateFlow<String?>,
    val inputRequests: StateFlow<((String) -> Unit)?>,
) : DialogViewModel
