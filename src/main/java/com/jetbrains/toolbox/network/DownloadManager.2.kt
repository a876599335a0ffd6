package com.jetbrains.toolbox.network

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun <T : Any> DownloadManager.withSession(block: suspend () -> T): T {
    // Nested calls reuse the session already in the context; only the outermost call creates one.
    val currentSession = coroutineScope { coroutineContext[DownloadSession] }
    return if (currentSession != null) {
        block()
    } else {
        // No session in the current context: run the block inside a freshly created one
        val context = createSession()
        withContext(context) { block() }
    }
}
