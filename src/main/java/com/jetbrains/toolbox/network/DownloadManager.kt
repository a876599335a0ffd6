package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okio.Path

/**
 * Deadline of one download attempt when the network settings give none.
 */
val DEFAULT_DOWNLOAD_TIMEOUT: Duration = 30.minutes

/**
 * Downloads share one directory, timeout and file downloader across sessions.
 */
interface DownloadManager {

    val downloadDirectory: Path

    suspend fun createSession(): DownloadSession

    suspend fun cleanupDownloadDirectory(force: Boolean)

    val networkDownloadTimeout: Duration

    val fileDownloader: FileDownloader
}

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
