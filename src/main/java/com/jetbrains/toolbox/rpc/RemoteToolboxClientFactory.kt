package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CoroutineScope

/**
 * Creates a [RemoteToolboxClient] for the given [RemoteToolboxProcess].
 */
fun interface RemoteToolboxClientFactory {
    /**
     * Because this is a fun interface, a lambda taking these three parameters can serve as the
     * factory.
     */
    fun create(
        process: RemoteToolboxProcess,
        autoReconnectOnLostConnection: Boolean,
        coroutineScope: CoroutineScope
    ): RemoteToolboxClient
}
