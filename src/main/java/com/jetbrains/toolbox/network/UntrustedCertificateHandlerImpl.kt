/*
 * Keeps an observable list of pending certificate trust requests for collectors of
 * pendingUntrustedCertificatePrompts. Requests are added only while certificatePromptsEnabled is
 * true and are removed by equality. Each edit goes through update, which retries its lambda, so
 * concurrent edits are not lost.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UntrustedCertificateHandlerImpl : UntrustedCertificateHandler {
    private val _pendingPrompts = MutableStateFlow<List<CertificateTrustRequest>>(emptyList())

    override val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>> =
        _pendingPrompts.asStateFlow()

    // Disabled by default; prompts are only queued while this is enabled.
    override var certificatePromptsEnabled: Boolean = false

    override fun addPrompt(prompt: CertificateTrustRequest) {
        if (!certificatePromptsEnabled) return
        // A request already present by equality is not added again.
        _pendingPrompts.update { current ->
            if (prompt in current) current else current + prompt
        }
    }

    override fun removePrompt(prompt: CertificateTrustRequest) {
        _pendingPrompts.update { it - prompt }
    }
}
