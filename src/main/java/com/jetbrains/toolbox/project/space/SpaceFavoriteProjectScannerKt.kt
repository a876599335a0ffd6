@file:JvmName("SpaceFavoriteProjectScannerKt")

package com.jetbrains.toolbox.project.space

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.KSerializer
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

/**
 * Returns null after logging on any exception, including a decode error; callers treat null as no
 * data.
 */
suspend fun <T> getSpaceData(url: String, serializer: KSerializer<T>, authorization: String): T? {
    try {
        val session = coroutineContext.session
        val (downloadResult, body) = session.getAsync(url, -1L, null, authorization)
        if (downloadResult is DownloadResult.Failed) {
            errorResult("Failed to fetch data by url:$url, ${downloadResult.error}")
        }
        if (downloadResult is DownloadResult.NotConnected) {
            errorResult("Could not connect to $url, ${downloadResult.error}")
        }
        // The body is read as text and parsed with the shared jsonx settings.
        return jsonx.decodeFromString(serializer, body.decodeToString())
    } catch (e: Exception) {
        // Cancellation still propagates; only other failures become null.
        currentCoroutineContext().ensureActive()
        Logger.warn("Failed to get data: $e")
        return null
    }
}
