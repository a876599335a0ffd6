package com.jetbrains.toolbox.api.remoteDev

/**
 * Runs after the app has disconnected from an environment.
 */
fun interface AfterDisconnectHook {
    /**
     * @param manualDisconnect whether the user asked for the disconnect
     */
    fun afterDisconnect(manualDisconnect: Boolean)
}
