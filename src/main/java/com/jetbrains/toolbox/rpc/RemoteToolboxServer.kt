package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.Job

/**
 * The agent's side: serves the agent's services to the client at the other end of a process.
 */
interface RemoteToolboxServer {
    /**
     * Returns the job of the connection, or null when the handshake failed.
     */
    suspend fun serve(process: RemoteToolboxProcess): Job?
}
