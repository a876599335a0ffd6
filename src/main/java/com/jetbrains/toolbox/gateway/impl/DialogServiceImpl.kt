/*
 * Adapts the suspending dialog manager to callers that expect CompletableFuture. Each method
 * launches a coroutine in the injected scope and completes the returned future with the dialog's
 * result, or exceptionally if the coroutine fails or the scope is cancelled.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import com.jetbrains.toolbox.manager.DialogManager
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future

class DialogServiceImpl(
    private val dialogManager: DialogManager,
    private val scope: CoroutineScope,
) : DialogService {

    override fun showEnvironmentAdditionDialog(host: String, user: String, port: Int?): CompletableFuture<Boolean> {
        return scope.future {
            dialogManager.showSshEnvironmentAdditionDialog(host, user, port)
        }
    }

    override fun showAddNewParameterDialog(title: String): CompletableFuture<ParameterResult> {
        return scope.future {
            // A null from the dialog manager does not become a null result: the future completes
            // exceptionally with this IllegalStateException instead.
            val pair = dialogManager.showNewParameterDialog(title)
                ?: throw IllegalStateException("Failed to show new parameter dialog")
            // The pair's first and second values fill ParameterResult in constructor order.
            ParameterResult(pair.first, pair.second)
        }
    }

    override fun showConfirmation(
        title: String,
        message: String,
        confirmButtonText: String,
        cancelButtonText: String,
    ): CompletableFuture<Boolean> {
        return scope.future {
            dialogManager.showConfirmation(title, message, confirmButtonText, cancelButtonText)
        }
    }
}
