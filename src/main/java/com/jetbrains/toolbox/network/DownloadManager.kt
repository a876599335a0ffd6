package com.jetbrains.toolbox.network

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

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
