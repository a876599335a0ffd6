/*
 * Contract for a suspending download of a url to a local path, with progress reporting and a
 * DownloadResult.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import okio.Path

interface FileDownloader {
    suspend fun getFile(
        url: String,
        path: Path,
        size: Long,
        progress: ActionProgress,
        eTag: String? = null,
        noCache: Boolean = false,
    ): DownloadResult
}
