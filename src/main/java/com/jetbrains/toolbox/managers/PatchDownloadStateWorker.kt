/*
 * Downloads every patch of a channel in the PatchDownloading state and turns the outcome into a
 * ChannelEvent. handle first refuses the job unless free space in the download directory exceeds
 * the combined patch size. It then fetches the patches one by one inside a session from the
 * DownloadManager. Each patch gets its own ActionProgress, whose steps are copied into the state's
 * overall progress, shifted by the bytes of the earlier patches. The first failure or cancellation
 * returns early; otherwise the downloaded paths come back in patch order.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.reflect.KClass
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path
import org.tinylog.kotlin.Logger

internal class PatchDownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val storageUtils: StorageUtils,
) :
    ChannelStateWorker<ChannelState.PatchDownloading> {

    override val state: KClass<ChannelState.PatchDownloading>
        get() = ChannelState.PatchDownloading::class

    override suspend fun handle(state: ChannelState.PatchDownloading): ChannelEvent {
        val patches = state.patches.patches

        val totalDownloadSize = patches.sumOf { it.downloadSize }

        val availableSpace =
            storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)
        // The comparison uses <=, so free space exactly equal to the required total also fails.
        if (availableSpace <= totalDownloadSize) {
            Logger.error("Downloading failed: not enough space, required $totalDownloadSize, available $availableSpace")
            return ChannelEvent.Failed(
                trl(
                    "Not enough space for patches download, required {{required}}, available {{available}}",
                    "required" to totalDownloadSize.humanFileSize(2),
                    "available" to availableSpace.humanFileSize(2)
                )
            )
        }

        try {
            // Overall progress counts bytes across all patches, so each patch reports into its own
            // slice of this range.
            state.progress.totalSteps(patches.sumOf { it.downloadSize })
            val result = patches.mapIndexed { index, patch ->
                val offset = patches.take(index).sumOf { it.downloadSize }
                // The name is the first nine characters of the first checksum (0..8 is inclusive),
                // then the file name from the URL. With no checksum, the template writes "null" as
                // the prefix.
                val downloadedFile: Path =
                    downloadManager.downloadDirectory.resolve(
                        "${
                            patch.checksums.firstOrNull()?.value?.substring(0..8)
                        }-${filenameFromUrl(patch.downloadUrl)}"
                    )

                try {
                    when (val downloadResult = withContext(downloadManager.createSession()) {
                        ActionProgress(
                            0, trl("Downloading…"), totalSteps = patch.downloadSize
                        ).use {
                            // This runs in the session's context and copies each step of the
                            // per-patch progress into the overall progress for as long as the
                            // download lasts.
                            val progressUpdate =
                                launch {
                                    it.stateChanged.collect { _ ->
                                        state.progress.update(offset + it.currentStep)
                                    }
                                }
                            try {
                                // Past the HTTP cache, as a package: a patch it still holds comes back
                                // "not modified" (such as after a failed verification deleted the file),
                                // which ended the update.
                                downloadManager.fileDownloader.getFile(
                                    patch.downloadUrl,
                                    downloadedFile,
                                    patch.downloadSize,
                                    it,
                                    noCache = true
                                )
                            } finally {
                                // Moves overall progress to the end of this patch's slice even
                                // when getFile throws, then stops the collector so it no longer
                                // updates progress.
                                state.progress.update(offset + patch.downloadSize)
                                progressUpdate.cancel()
                            }
                        }
                    }) {
                        is DownloadResult.Downloaded -> {
                            downloadedFile
                        }

                        is DownloadResult.Failed -> {
                            Logger.error("Downloading from ${patch.downloadUrl} failed: ${downloadResult.error}")
                            return ChannelEvent.Failed(
                                notr(downloadResult.error)
                            )
                        }

                        else -> {
                            // Any result other than Downloaded or Failed is treated as a cancel
                            // request.
                            return ChannelEvent.Request.Cancel
                        }
                    }
                } catch (e: CancellationException) {
                    return ChannelEvent.Request.Cancel
                } catch (e: Exception) {
                    Logger.warn(e, "Download failed")
                    // A message-less exception yields an empty failure text.
                    return ChannelEvent.Failed(notr(e.message ?: ""))
                }
            }
            return ChannelEvent.Downloaded(result)
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the progress is
            // always closed.
            state.progress.close()
        }
    }
}
