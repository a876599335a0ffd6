package com.jetbrains.toolbox.api.remoteDev.connection

/**
 * Sets a forwarded port up, and takes it down.
 */
interface ForwardedConnectionHandle {
    suspend fun getForwardedConnection(): ForwardedConnection

    fun close()
}
