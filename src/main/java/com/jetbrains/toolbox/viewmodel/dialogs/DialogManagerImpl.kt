/*
 * Shows dialogs one at a time. For each dialog it publishes the view model to a state flow the UI
 * observes, raises the window, and waits until the dialog reports it is closed. Most show methods
 * build a view model whose answer callback completes a deferred, then suspend through
 * dialogFactory and showDialog until that answer arrives and return it. The authentication dialog
 * instead returns a handle at once and is shown in a launched coroutine that ends when the
 * handle's closed deferred completes.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DialogManagerImpl(
    private val scope: CoroutineScope,
    private val windowManager: WindowManager
) : DialogManager {
    /**
     * Held for the whole time a dialog is displayed, so concurrent show calls queue up and each
     * waits for the previous dialog to close before its view model is published.
     */
    private val dialogMutex: Mutex = Mutex()
    /**
     * Holds the view model of the dialog now on screen, or null when there is none; in this class
     * only showDialog writes it.
     */
    val dialogRequests: MutableStateFlow<DialogViewModel?> = MutableStateFlow(null)

    private suspend fun showDialog(repr: InternalDialogRepresentation) {
        dialogMutex.withLock {
            try {
                Logger.info("Showing dialog of type: ${repr.viewModel::class.java.name}")

                dialogRequests.value = repr.viewModel
                windowManager.showWindow()
                // Suspends inside the lock until the representation's close condition completes,
                // which for answer dialogs is the answer deferred.
                repr.awaitClosed()
            } finally {
                // Runs even if the waiting coroutine is cancelled, so the published view model is
                // cleared when that wait ends.
                dialogRequests.value = null
                Logger.info("Closing dialog of type: ${repr.viewModel::class.java.name}")
            }
        }
    }

    override suspend fun showAuthenticationDialog(
        environmentId: String,
        body: StateFlow<String>,
        error: StateFlow<String?>
    ): MultipleAnswerDialogHandle {
        // The handle publishes input callbacks here, and the view model reads them through the
        // read-only view.
        val internalInputRequests = MutableStateFlow<((String) -> Unit)?>(null)
        val closed = CompletableDeferred<Unit>()

        val viewModel = AuthenticationDialogViewModel(
            environmentId,
            body,
            error,
            internalInputRequests.asStateFlow()
        )

        val internalRepr = InternalDialogRepresentation(viewModel) { closed.await() }
        val handle = MultipleAnswerDialogHandleImpl(internalInputRequests, closed)

        // Launched rather than awaited, so this method returns the handle before the dialog
        // appears; the dialog may still be queued behind another one holding the mutex.
        scope.launch { showDialog(internalRepr) }

        return handle
    }

    override suspend fun showSshEnvironmentAdditionDialog(host: String, user: String, port: Int?): Boolean {
        return dialogFactory { answer ->
            SshEnvironmentAdditionDialogViewModel(
                host,
                user,
                port,
                answer = { answer.complete(it) }
            )
        }
    }

    override suspend fun showNewParameterDialog(title: String): Pair<String, String> {
        return dialogFactory { answer ->
            NewParameterDialogViewModel(
                title,
                answer = { answer.complete(it) }
            )
        }
    }

    override suspend fun showConcurrentConnectionDialog(
        address: String,
        hostIdentity: String
    ): Boolean {
        return dialogFactory { answer ->
            ConcurrentAgentConnectionDialogViewModel(
                address,
                hostIdentity,
                answer = { answer.complete(it) }
            )
        }
    }

    /**
     * Creates a fresh deferred for each call and passes it to block, with T taken from the caller.
     */
    private suspend fun <T> withAnswer(block: suspend (CompletableDeferred<T>) -> T) =
        block(CompletableDeferred())

    private suspend fun <T> dialogFactory(viewModelFactory: (CompletableDeferred<T>) -> DialogViewModel): T {
        return withAnswer { answer ->
            val viewModel = viewModelFactory(answer)
            // Returns only after the view model's callback completes answer, so the dialog closes
            // as soon as a value is given.
            showDialog(InternalDialogRepresentation(viewModel) { answer.await() })
            // The deferred is already complete here, so this returns the value without suspending
            // again.
            answer.await()
        }
    }

    override suspend fun showSshAgentAdditionConfirmationDialog(keyPath: String): Boolean {
        return dialogFactory { answer ->
            SshAgentAdditionConfirmationViewModel(
                keyPath,
                answer = { answer.complete(it) }
            )
        }
    }

    override suspend fun showSshFingerprintConfirmationDialog(
        prompt: String,
        fingerprint: String,
        host: String
    ): Boolean {
        return dialogFactory { answer ->
            SshFingerprintConfirmationViewModel(
                prompt,
                fingerprint,
                host,
                answer = { answer.complete(it) }
            )
        }
    }

    override suspend fun showToolInstallationMayFailDialog(reason: String): Boolean {
        return dialogFactory { answer ->
            ToolInstallationMayFailDialogViewModel(
                reason = reason,
                { answer.complete(it) }
            )
        }
    }

    override suspend fun showSshAddFailureDialog(keyPath: String, reason: String) {
        // The callback ignores the value it receives and completes with Unit, so this call only
        // waits for the dialog to be dismissed.
        return dialogFactory<Unit> { answer ->
            SshAddFailureDialogViewModel(
                keyPath,
                reason,
                answer = { answer.complete(Unit) })
        }
    }

    override suspend fun showShouldQuitServerWithConcurrentConnectionDialog(
        address: String,
        hostIdentity: String
    ): Boolean {
        return dialogFactory { answer ->
            AgentQuitWithConcurrentConnectionDialogViewModel(
                address,
                hostIdentity,
                { answer.complete(it) }
            )
        }
    }

    override suspend fun showConfirmation(
        title: String,
        message: String,
        confirmButtonText: String,
        cancelButtonText: String
    ): Boolean {
        return dialogFactory { answer ->
            ConfirmationDialogViewModel(
                title,
                message,
                confirmButtonText,
                cancelButtonText,
                { answer.complete(it) }
            )
        }
    }
}
