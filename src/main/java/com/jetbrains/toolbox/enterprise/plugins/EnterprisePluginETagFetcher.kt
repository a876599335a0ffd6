/*
 * Asks the server for a plugin's ETag with a HEAD request, so only headers are transferred. It
 * returns the ETag header, or null when the header is absent or the request fails.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.notifications.awaitWithRetries
import com.jetbrains.toolbox.network.DownloadManager

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import okhttp3.HttpUrl
import okhttp3.Request

import org.tinylog.kotlin.Logger

class EnterprisePluginETagFetcher(private val downloadManager: DownloadManager) {
    suspend fun getEtag(url: HttpUrl): String? {
        Logger.debug { "Getting ETag for plugin from $url" }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", Build.userAgent)
            .head()
            .build()

        return try {
            downloadManager.createSession().httpClient.newCall(request)
                .awaitWithRetries(retries = 3)
                .use { response -> response.header("ETag") }
        } catch (ex: Exception) {
            // This rethrows if the coroutine was cancelled, so cancellation is not swallowed as a
            // null result. Any other failure becomes null.
            currentCoroutineContext().ensureActive()
            null
        }
    }
}
