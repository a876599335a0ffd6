/*
 * Downloads a channel's build into the download manager's directory and maps the outcome to a
 * channel event. handle first compares free disk space with the declared download size. It then
 * fetches the file inside a download session, timed as the tool_download metric. Download results,
 * cancellations and exceptions become Downloaded, Cancel or InstallFailed events.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

internal class DownloadStateWorker(
    internal val downloadManager: DownloadManager,
    private val storageUtils: StorageUtils,
    private val idesMetrics: IDESMetrics
) : ChannelStateWorker<ChannelState.Downloading> {

    override val state: KClass<ChannelState.Downloading>
        get() = ChannelState.Downloading::class

    override suspend fun handle(state: ChannelState.Downloading): ChannelEvent {
        // save the file using the checksum prefix -- if a tool version has more
        // checksums, we always get the first one
        val build = state.build.build
        val downloadDirectory = downloadManager.downloadDirectory
        val destFile =
            downloadDirectory.resolve("${build.checksums.firstOrNull()?.value?.substring(0..8)}-${filenameFromUrl(build.downloadUrl)}")

        val freeSpace = storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)
        // The comparison is inclusive, so with 500 bytes free and a downloadSize of 500 the
        // install still fails.
        if (freeSpace <= build.downloadSize) {
            Logger.error("Downloading from ${build.downloadUrl} failed: not enough space, required ${build.downloadSize}, available $freeSpace")
            return ChannelEvent.InstallFailed(
                FailedUpdate.Reason.Failed.NotEnoughDiskSpace(
                    build.downloadSize, freeSpace
                )
            )
        }
        return try {
            withContext(downloadManager.createSession()) {
                idesMetrics.measureDuration("tool_download") {
                    // Past the HTTP cache: a package it still holds comes back "not modified"
                    // (such as after a failed verification deleted the file), which ends the install.
                    downloadManager.fileDownloader.getFile(
                        build.downloadUrl, destFile, build.downloadSize, state.progress, noCache = true
                    )
                }
            }.run<DownloadResult, ChannelEvent> {
                // Any result other than Downloaded or Failed is treated as a cancel request.
                when (this) {
                    is DownloadResult.Downloaded -> {
                        ChannelEvent.Downloaded(destFile)
                    }

                    is DownloadResult.Failed -> {
                        Logger.error("Downloading from ${build.downloadUrl} failed: ${this.error}")
                        ChannelEvent.InstallFailed(
                            FailedUpdate.Reason.Failed.ServerError(
                                build.downloadUrl, this.error
                            )
                        )
                    }

                    else -> ChannelEvent.Request.Cancel
                }
            }
        } catch (cancel: CancellationException) {
            // This catch must come before the generic Exception one, since CancellationException
            // is an Exception and coroutine cancellation would otherwise be reported as a failed
            // install.
            ChannelEvent.Request.Cancel
        } catch (exception: Exception) {
            Logger.warn(exception, "Download failed")
            ChannelEvent.InstallFailed(
                FailedUpdate.Reason.Failed.Other(
                    "${exception::class.simpleName}: ${exception.message}"
                )
            )
        } finally {
            // Runs for every path through the try, but the early disk-space return happens before
            // it.
            state.progress.close()
        }
    }
}
