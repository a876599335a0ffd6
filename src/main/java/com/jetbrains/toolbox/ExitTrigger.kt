package com.jetbrains.toolbox

/**
 * This interface can be used to initiate a shutdown of Toolbox App.
 */
interface ExitTrigger {
    /**
     * Initiates a shutdown of Toolbox App.
     *
     * @param reason the reason for shutting down
     */
    suspend fun exit(reason: String): Nothing

    /**
     * Triggers the exit of Toolbox. This function is not suspending, so it can be
     * called from a non-suspendable context.
     */
    fun triggerExit(reason: String)

    /**
     * Registers a callback to be called before Toolbox shuts down.
     *
     * @param callback the callback to be executed
     */
    fun beforeExit(callback: suspend () -> Unit)

    /**
     *  Unregisters a callback to be called before Toolbox shuts down.
     *
     * @param callback the callback to be unregistered
     */
    fun unregisterBeforeExitCallback(callback: suspend () -> Unit)
}
