package com.jetbrains.toolbox

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Runs the registered callbacks in order, then ends the process. A failing callback is
 * logged and the next one still runs.
 */
class ExitTriggerImpl(private val scope: CoroutineScope) : ExitTrigger {
    private val callbacks = CopyOnWriteArrayList<suspend () -> Unit>()

    override suspend fun exit(reason: String): Nothing {
        Logger.info("Exiting: $reason")
        for (callback in callbacks) {
            try {
                callback()
            } catch (t: Throwable) {
                Logger.error(t, "Exit callback failed")
            }
        }
        exitProcess(0)
    }

    override fun triggerExit(reason: String) {
        scope.launch { exit(reason) }
    }

    override fun beforeExit(callback: suspend () -> Unit) {
        callbacks += callback
    }

    override fun unregisterBeforeExitCallback(callback: suspend () -> Unit) {
        callbacks -= callback
    }
}
