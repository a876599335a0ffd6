/*
 * Dialog state with a prompt, an optional fingerprint and host, and a boolean answer callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshFingerprintConfirmationViewModel(
    val prompt: String,
    val fingerprint: String?,
    val host: String?,
    val answer: (Boolean) -> Unit
) : DialogViewModel
