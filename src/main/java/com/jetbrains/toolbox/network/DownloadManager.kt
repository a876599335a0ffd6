package com.jetbrains.toolbox.network

import kotlin.time.Duration

import okio.Path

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
