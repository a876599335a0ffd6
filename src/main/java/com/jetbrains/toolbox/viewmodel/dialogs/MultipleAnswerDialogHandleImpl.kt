/*
 * Lets suspending code ask a dialog for answers: request publishes a one-shot callback in the
 * shared flow and waits until the UI invokes it, while close completes the shared deferred.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import com.jetbrains.toolbox.manager.MultipleAnswerDialogHandle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MultipleAnswerDialogHandleImpl(
    private val inputRequestFlow: MutableStateFlow<((String) -> Unit)?>,
    private val closed: CompletableDeferred<Unit>
) : MultipleAnswerDialogHandle {

    private val requestMutex = Mutex()

    override suspend fun request(): String {
        // The mutex makes concurrent callers wait their turn, so a second request never overwrites
        // a callback that is still pending.
        return requestMutex.withLock {
            val result = CompletableDeferred<String>()
            inputRequestFlow.value = { answer ->
                inputRequestFlow.value = null
                result.complete(answer)
            }

            result.await()
        }
    }

    override suspend fun close() {
        closed.complete(Unit)
    }

}
