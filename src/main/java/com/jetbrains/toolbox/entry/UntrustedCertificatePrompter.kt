/*
 * Prompts for untrusted certificates one at a time. For each request in an emitted list, it brings
 * up the window, waits for it to be shown, then shows a snackbar and reads the answer. A primary
 * action accepts with true, any other non-NoAction result passes false, and both remove the
 * prompt.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.CertificateTrustRequest
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UntrustedCertificatePrompter(
    private val windowManager: WindowManager,
    private val snackbarManager: SnackbarManager,
    private val certificateManager: CertificateManagerImpl,
    private val untrustedCertificateHandler: UntrustedCertificateHandler,
) : FlowCollector<List<CertificateTrustRequest>> {
    override suspend fun emit(requests: List<CertificateTrustRequest>) {
        for (untrustedCertificate in requests) {
            windowManager.showWindow()

            // Suspends until windowState yields Shown; takeWhile stops the flow at that value, so
            // collect() returns.
            windowManager.windowState.takeWhile { it != WindowState.Shown }.collect()

            val result = snackbarManager.showSnackbar(
                snackbarManager.untrustedCertificate(
                    untrustedCertificate
                )
            )

            // With NoAction nothing is recorded, and the prompt stays registered.
            if (result != SnackbarResult.NoAction) {
                certificateManager.acceptCertificate(
                    untrustedCertificate.id,
                    result == SnackbarResult.PrimaryAction
                )
                untrustedCertificateHandler.removePrompt(untrustedCertificate)
            }
        }
    }
}
