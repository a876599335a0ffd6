/*
 * Keeps blocking owners in a set-valued state flow that preventRestart and enableRestart update
 * atomically. requestRestart raises the request flag, waits until that set is empty, then runs the
 * action. The action either runs without returning or throws; on a throw the flag is cleared and
 * the error is rethrown.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

class AppRestartInhibitorImpl : AppRestartInhibitor {
    override val restartBlockedBy = MutableStateFlow(emptySet<AppRestartInhibitor.BlockOwner>())

    private var _restartRequested = MutableStateFlow(false)
    override val restartRequested: StateFlow<Boolean>
        get() = _restartRequested.asStateFlow()

    override fun preventRestart(owner: AppRestartInhibitor.BlockOwner) {
        // Set semantics: adding the same owner twice keeps one entry, so a single enableRestart
        // removes it.
        restartBlockedBy.update { it + owner }
    }

    override fun enableRestart(owner: AppRestartInhibitor.BlockOwner) {
        restartBlockedBy.update { it - owner }
    }

    override suspend fun requestRestart(action: suspend () -> Nothing): Nothing {
        _restartRequested.value = true

        // Wait in 30-second slices until no owner blocks the restart any more
        while (restartBlockedBy.value.isNotEmpty()) {
            // The timeout only bounds each wait so the warnings repeat every 30 seconds; the outer
            // loop re-checks the set.
            withTimeoutOrNull(30.seconds) {
                Logger.warn("Waiting ${restartBlockedBy.value.size} actions to finish")
                Logger.debug("Running actions: ${restartBlockedBy.value.joinToString()}")
                // Collection ends once an empty set is emitted, because takeWhile stops the flow
                // there.
                restartBlockedBy.takeWhile { it.isNotEmpty() }.collect {}
            }
        }
        Logger.info("Restart is no longer blocked, proceeding")
        try {
            action()
        }catch (e: Throwable){
            Logger.info("Restart action failed. Allowing other actions to run.")
            // Clears the request so restartRequested observers no longer see a pending restart.
            _restartRequested.value = false
            throw e
        }
    }
}
