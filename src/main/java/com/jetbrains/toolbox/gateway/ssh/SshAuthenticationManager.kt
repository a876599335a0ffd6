/*
 * Routes SSH askpass prompts to per-connection authentication sessions, which answer them from
 * stored passwords or from user dialogs. A caller registers a session with createSession and
 * signals each pending prompt with reportAskpassRequest. requestInput waits for both, consumes the
 * signal and passes the prompt to the session's handlers. Each session shares one dialog between
 * password and passphrase prompts, serialised by a mutex, and counts visible dialogs so
 * collectAuthSessionForEnvironment can react. closeSession ends a session but keeps it registered
 * for the timeout before removing it.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class SshAuthenticationManager(
    private val dialogManager: DialogManager,
    private val passwordStore: SshPasswordStore,
    private val scope: CoroutineScope,
) {

    companion object {
        /**
         * Upper bound for each wait on a session or an askpass signal, and the delay before a
         * closed session is dropped from the map.
         */
        private val SESSION_AWAIT_TIMEOUT = 30.seconds
    }

    /**
     * Holds the state for one sessionId: a reusable auth dialog, its body and error text, a
     * dismissed flag and a count of dialogs on screen.
     */
    private class AuthenticationSession(
        val id: DevEnvironmentId,
        private val dialogManager: DialogManager,
        passwordStore: SshPasswordStore,
        shouldAskForPassword: Boolean,
        private val scope: CoroutineScope,
    ) {
        val dialogVisible: StateFlow<Boolean> get() = dialogStack.mapState { it > 0 }

        /**
         * The finally keeps the count balanced when block throws or is cancelled, so dialogVisible
         * cannot stay true after the dialog is gone.
         */
        private inline fun <T> withDialogCounter(block: () -> T): T {
            dialogStack.update { it + 1 }
            try {
                return block()
            } finally {
                dialogStack.update { it - 1 }
            }
        }

        /**
         * Handlers are tried in list order: password, then passphrase, then fingerprint. The first
         * non-null answer wins, and null means no handler matched the prompt.
         */
        suspend fun requestInput(prompt: String): String? {
            for (handler in handlers) {
                val result = handler.onData(prompt, id)
                // null means that the prompt does not match the handler
                if (result != null) {
                    return result
                }
            }
            return null
        }

        private suspend fun getFingerprintConfirmation(
            prompt: String,
            host: String,
            fingerprint: String,
        ): Boolean = withDialogCounter {
            dialogManager.showSshFingerprintConfirmationDialog(prompt, host, fingerprint)
        }

        private suspend fun getPassword(prompt: String): String? = mutex.withLock {
            // Once the user has dismissed the dialog, every later prompt in this session gets an
            // empty answer without opening a new dialog.
            if (dismissed.isCompleted) {
                return@withLock ""
            }
            bodyState.value = prompt

            val asyncAuthJob = scope.async {
                // Later prompts reuse the stored handle. A new dialog, counted in dialogStack,
                // opens only when there is no handle or its request yields null.
                val dialogAnswer = authDialogHandle?.request() ?: withDialogCounter {
                    dialogManager.showAuthenticationDialog(id.environmentId, bodyState, errorState).also {
                        authDialogHandle = it
                    }.request()
                }
                // A fresh answer clears the error shown for the previous attempt.
                errorState.value = null
                if (dialogAnswer == "") {
                    // an empty answer means the dialog has been dismissed
                    dismissed.complete(Unit)
                    this@AuthenticationSession.close()
                }
                dialogAnswer
            }

            select<String?> {
                // Whichever finishes first wins, so closing the session while the user is still
                // answering makes the prompt return an empty string.
                asyncAuthJob.onAwait { it }
                closed.onAwait { "" }
            }
        }

        /**
         * Completing closed releases any getPassword that is waiting in its select.
         */
        suspend fun close() {
            authDialogHandle?.close()
            closed.complete(Unit)
        }

        private val mutex = Mutex()
        private val closed = CompletableDeferred<Unit>()
        private val bodyState = MutableStateFlow("")
        private val errorState = MutableStateFlow<String?>(null)
        private var authDialogHandle: MultipleAnswerDialogHandle? = null
        private val handlers: List<PromptHandler> = listOfNotNull(
            PasswordPromptHandler(passwordStore, shouldAskForPassword, object : UserInput {
                override suspend fun ask(prompt: String): String? = getPassword(prompt)
            }),
            PassphrasePromptHandler(object : UserInput {
                override suspend fun ask(prompt: String): String? = getPassword(prompt)
            }),
            FingerprintPromptHandler.Ask(object : FingerprintUserInput {
                override suspend fun ask(prompt: String, host: String, fingerprint: String): Boolean =
                    getFingerprintConfirmation(prompt, host, fingerprint)
            }),
        )
        private val dismissed = CompletableDeferred<Unit>()
        private val dialogStack = MutableStateFlow(0)

        fun reportError(error: String) {
            errorState.value = error
        }

        val isClosed: Boolean get() = closed.isCompleted
    }

    private val authenticationSessions = MutableStateFlow<Map<String, AuthenticationSession>>(emptyMap())
    private val authenticationSessionsMutex = Mutex()
    /**
     * This is a list, not a set. Two reports for one id leave two entries, and each requestInput
     * removes only one, because list minus drops only the first match.
     */
    private val askpassRequestStates = MutableStateFlow<List<String>>(emptyList())

    suspend fun collectAuthSessionForEnvironment(
        id: DevEnvironmentId,
        handler: suspend () -> Unit,
    ) = authenticationSessions.collectLatest { sessions ->
        val session = sessions.values.lastOrNull { it.id == id && !it.isClosed } ?: return@collectLatest
        // The handler runs whenever visibility becomes true, including when it is already true at
        // the start of collection.
        session.dialogVisible.collectLatest { visible ->
            if (visible) handler()
        }
    }

    /**
     * Marks an askpass request for the session, which [requestInput] waits for.
     */
    suspend fun reportAskpassRequest(sessionId: String) {
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value + sessionId
        }
    }

    suspend fun createSession(sessionId: String, id: DevEnvironmentId, shouldAskForPassword: Boolean) {
        Logger.debug("Creating session $sessionId")
        authenticationSessionsMutex.withLock {
            // Adding an existing sessionId replaces its session.
            authenticationSessions.value += sessionId to AuthenticationSession(
                id,
                dialogManager,
                passwordStore,
                shouldAskForPassword,
                scope,
            )
        }
    }

    suspend fun reportError(sessionId: String, error: String) {
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            // firstOrNull on a StateFlow suspends until a matching map appears, so only the
            // timeout yields null here.
            authenticationSessions.firstOrNull { it.containsKey(sessionId) }?.get(sessionId)
        }?.let {
            // For a closed session the let returns Unit, which is not null, so the error is
            // dropped without logging. Only a missing session reaches the log.
            if (!it.isClosed) {
                passwordStore.forgetPassword(it.id)
                it.reportError(error)
            }
        } ?: Logger.debug("Error '$error' ignored because session with id: $sessionId couldn't be found")
    }

    suspend fun closeSession(sessionId: String) {
        Logger.debug("Closing session $sessionId")
        authenticationSessionsMutex.withLock {
            authenticationSessions.value[sessionId]?.close()
        }
        // The closed session is removed from the list only after a delay
        scope.launch {
            // Keeping the closed session registered lets a late reportError find it and see
            // isClosed, instead of waiting out the full timeout.
            delay(SESSION_AWAIT_TIMEOUT)
            authenticationSessionsMutex.withLock { authenticationSessions.value -= sessionId }
        }
    }

    suspend fun requestInput(sessionId: String, prompt: String): String? {
        withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            // The signal may come before or after this call, because the StateFlow keeps the
            // current list.
            askpassRequestStates.first { it.contains(sessionId) }
        } ?: error("Didn't get input request for sessionId: $sessionId within ${SESSION_AWAIT_TIMEOUT.toIsoString()} timeout")
        // Clean up after the processing.
        authenticationSessionsMutex.withLock {
            askpassRequestStates.value = askpassRequestStates.value - sessionId
        }
        // The session may be created after the askpass signal, so this waits again, for up to
        // another timeout.
        val session = withTimeoutOrNull(SESSION_AWAIT_TIMEOUT) {
            authenticationSessions.firstOrNull { it.containsKey(sessionId) }?.get(sessionId)
        } ?: error("Cannot find authentication session for id: $sessionId")
        return session.requestInput(prompt)
    }

}
