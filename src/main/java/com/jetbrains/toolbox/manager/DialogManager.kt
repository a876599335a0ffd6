/*
 * Suspending contract for modal dialogs. Most calls wait for one answer and return it as a
 * Boolean. The parameter dialog returns a pair or null, and the authentication dialog returns a
 * handle that can ask several times.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface DialogManager {


    suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean

    suspend fun showSshFingerprintConfirmationDialog(message: String, fingerprint: String, title: String): Boolean

    suspend fun showToolInstallationMayFailDialog(reason: String): Boolean

    suspend fun showSshAddFailureDialog(keyPath: String, reason: String)

    /**
     * The prompt and the last error are passed as state flows, so one dialog can take several
     * answers through the returned handle.
     */
    suspend fun showAuthenticationDialog(environmentId: String, body: StateFlow<String>, error: StateFlow<String?>): MultipleAnswerDialogHandle


    /**
     * The port is nullable, so callers may open this dialog without a port.
     */
    suspend fun showSshEnvironmentAdditionDialog(host: String, user: String, port: Int?): Boolean

    /**
     * The result is nullable, so callers must handle the case where no pair comes back.
     */
    suspend fun showNewParameterDialog(title: String): Pair<String, String>?

    suspend fun showConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean

    suspend fun showShouldQuitServerWithConcurrentConnectionDialog(address: String, hostIdentity: String): Boolean

    suspend fun showConfirmation(
        title: String,
        message: String,
        okLabel: String,
        cancelLabel: String,

        ): Boolean

}
