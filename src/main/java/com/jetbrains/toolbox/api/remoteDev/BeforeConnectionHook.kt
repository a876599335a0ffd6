package com.jetbrains.toolbox.api.remoteDev

/**
 * Runs before the app connects to an environment; throwing [ConnectionCancelledException] stops
 * the connection.
 */
fun interface BeforeConnectionHook {
    fun beforeConnection()
}
