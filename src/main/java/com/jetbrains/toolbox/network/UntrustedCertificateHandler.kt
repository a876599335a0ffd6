package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.StateFlow

/**
 * Queue of untrusted certificates waiting for the user's decision.
 */
interface UntrustedCertificateHandler {
    val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>>

    var certificatePromptsEnabled: Boolean

    fun addPrompt(prompt: CertificateTrustRequest)

    fun removePrompt(prompt: CertificateTrustRequest)
}
