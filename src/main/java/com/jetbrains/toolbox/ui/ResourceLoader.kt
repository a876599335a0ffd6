/*
 * Loads external resources for the UI by downloading a URI through a new download session and
 * returning the bytes.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.jetbrains.crystal.ExternalResourceLoader

class ResourceLoader(private val downloadManager: DownloadManager) : ExternalResourceLoader {
    override suspend fun load(uri: String): ByteArray {
        val session = downloadManager.createSession()
        val progress = ActionProgress(0, notr(""))
        val (state, content) = session.getAsync(uri, 5_000_000L, progress)
        // Downloaded and NotModified both return the received content; any other result yields an
        // empty array instead of throwing.
        return when (state) {
            is DownloadResult.Downloaded, is DownloadResult.NotModified -> content
            else -> ByteArray(0)
        }
    }
}
