/*
 * Downloads a zipped plugin from a URL into a target path and maps the download manager's result
 * onto a PluginDownloadResult for subclasses. The target is cleared before the download, and
 * cleared again whenever no new copy was stored. The download runs in the coroutine context
 * returned by the download manager's createSession, with a one-step progress. File deletion runs
 * on the IO dispatcher. A failure in the second deletion is returned as an Error through
 * failedToDelete instead of being thrown.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

open class PluginDownloaderCommon(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
) {
    protected suspend fun downloadZippedPlugin(
        url: HttpUrl,
        pluginId: PluginId,
        eTag: String?,
        to: Path,
    ): PluginDownloadResult {
        Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $to" }
        // One-step progress, closed by use when the download returns or throws. The ETag lets the
        // server answer not-modified; an existing file at the target is overwritten (deleted first,
        // as the downloader would resume from it).
        deleteFile(to)
        val result = ActionProgress(1, notr("")).use { progress ->
            withContext(downloadManager.createSession()) {
                downloadManager.fileDownloader.getFile(
                    url = url.toString(),
                    path = to,
                    size = -1,
                    progress,
                    eTag = eTag,
                )
            }
        }

        // Anything but a successful download leaves no usable file at the target
        if (result !is DownloadResult.Downloaded) {
            // Unlike the delete before the download, an IOException here becomes an Error result
            // instead of propagating to the caller.
            try {
                deleteFile(to)
            } catch (e: IOException) {
                return failedToDelete(e, to)
            }
        }

        // All five result kinds are covered here, so the expression needs no else branch.
        // NotModified carries no path because the target file was deleted above.
        return when (result) {
            is DownloadResult.Failed -> {
                val message = "Plugin download from $url is failed: ${result.error}"
                Logger.error(message)
                PluginDownloadResult.Error(message)
            }
            is DownloadResult.NotConnected -> {
                val message = "Plugin download from $url is failed, not connected: ${result.error}"
                Logger.error(message)
                PluginDownloadResult.Error(message)
            }
            is DownloadResult.Downloaded -> {
                Logger.info("Plugin from $url is downloaded")
                // The ETag from the response is returned with the path, so a caller can pass it
                // back as eTag next time and receive NotModified if the plugin is unchanged.
                PluginDownloadResult.Success(to, result.eTag)
            }
            is DownloadResult.NotModified -> {
                Logger.info("Plugin from $url is not modified")
                PluginDownloadResult.NotModified
            }
            // Cancelled is matched by value rather than by type. It still yields an Error, but it
            // is logged only as a warning.
            DownloadResult.Cancelled -> {
                val message = "Plugin download from $url is cancelled"
                Logger.warn(message)
                PluginDownloadResult.Error(message)
            }
        }
    }

    /**
     * The exception's text goes into both the log line and the returned message.
     */
    protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
        Logger.error("Failed to delete $path ($e)")
        return PluginDownloadResult.Error("Failed to delete $path ($e)")
    }

    /**
     * okio's delete does not require the file to exist by default, so deleting a path that is
     * absent does not fail.
     */
    protected suspend fun deleteFile(path: Path) {
        withContext(Dispatchers.IO) {
            fileSystem.delete(path)
        }
    }
}
