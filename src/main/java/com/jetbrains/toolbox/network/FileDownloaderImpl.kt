/*
 * Downloads a URL into a file, resuming from the bytes already on disk and merging concurrent
 * requests for the same URL. getFile registers the caller's progress under the URL in a map
 * guarded by a mutex. A later caller for the same URL waits for the first one instead of starting
 * its own transfer. When no size is known, getFile sends a HEAD request through tryHeadRequest,
 * then calls getFromOffset up to 20 times, pausing longer after each failure. Each getFromOffset
 * call streams one ranged GET response onto the end of the file in small chunks, watching for
 * cancellation and a deadline.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.awaitFinish
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * Upper bound on each read from the response body: 2 * 1024 = 2048 bytes per chunk, so
 * cancellation and the deadline are checked at least every 2 KiB.
 */
private const val DOWNLOAD_BUFFER_SIZE = 2 * 1024L

class FileDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : FileDownloader {

    /**
     * Guards every access to activeDownloads, since getFile can run on several coroutines at once.
     */
    private val lock = Mutex()
    /**
     * Maps each URL being downloaded to the progress of the caller that registered it first; later
     * callers for that URL are not added.
     */
    private val activeDownloads = mutableMapOf<String, ActionProgress>()

    /**
     * Returns NotModified, Downloaded, Cancelled or Failed; exactSize of -1 or below means the
     * size is unknown and must come from a HEAD request.
     */
    override suspend fun getFile(
        url: String,
        targetFile: Path,
        exactSize: Long,
        progress: ActionProgress,
        eTag: String?,
        noCache: Boolean,
    ): DownloadResult {
        // The same URL is already being downloaded: wait for that download instead of starting a new one
        lock.withLock { activeDownloads.putIfAbsent(url, progress) }?.let { previouslyStarted ->
            Logger.debug("File $url already exists in download list. Waiting for already started download.")
            // Suspends until the first caller's download ends; this caller's progress was never
            // stored, so its own finally block leaves the owner's entry alone.
            awaitFinish(previouslyStarted)
            // && binds tighter than ||, so the size check applies only when exactSize is known;
            // otherwise the code falls through and checks the file itself.
            if (previouslyStarted.state.value.isCanceled || exactSize >= 0 && fileSystem.metadataOrNull(targetFile)?.size != exactSize) {
                return DownloadResult.Failed("Cancelled")
            }
        }
        return try {
            // A known size stands in for the HEAD response, so a complete file with exactly that
            // size returns Downloaded without any network call.
            val headResult = if (exactSize >= 0) {
                HeadResult.Ok(exactSize)
            } else {
                tryHeadRequest(url, eTag)
            }
            // Redirect and Error from the HEAD request are not final: they fall through to a
            // normal GET attempt.
            when (headResult) {
                HeadResult.NotModified -> {
                    DownloadResult.NotModified
                }
                is HeadResult.Ok, HeadResult.Redirect, HeadResult.Error -> {
                    // A missing file counts as zero bytes, so the first attempt starts from offset
                    // 0.
                    val currentSize = fileSystem.metadataOrNull(targetFile)?.size ?: 0L
                    when {
                        // For example, Content-Length 5000 and 5000 bytes on disk means done. A
                        // length of -1 never matches, because a file size is never negative.
                        headResult is HeadResult.Ok && headResult.contentLength == currentSize -> {
                            DownloadResult.Downloaded(null, null, null, null, null, currentSize)
                        }
                        else -> {
                            // Brings the progress up to the bytes already on disk: 3000 on disk
                            // with currentStep at 1000 advances it by 2000.
                            if (currentSize > progress.currentStep) {
                                progress.advance((currentSize - progress.currentStep))
                            }
                            progress.totalSteps(exactSize)
                            val session = coroutineContext.session
                            // One builder is reused for every attempt; getFromOffset sets its
                            // Range header with header(), which replaces any earlier value instead
                            // of adding a second one.
                            val request = session.createNewRequest(url, eTag = eTag, noCache = noCache).get()
                            val maxAttempts = 20
                            // Waits 1 s after the first failure, 2 s after the second, and so on
                            // up to 19 s, which is 190 s of waiting across 20 attempts.
                            for (attempt in 1..maxAttempts) {
                                Logger.trace("Download attempt #$attempt for $url")
                                if (progress.state.value.isCanceled) {
                                    return DownloadResult.Cancelled
                                }
                                // Resume from whatever is already on disk
                                val alreadyReceived = fileSystem.metadataOrNull(targetFile)?.size ?: 0L
                                // The offset is re-read from disk on each attempt, because a
                                // failed attempt may still have appended bytes before it stopped.
                                val result = getFromOffset(request, alreadyReceived, targetFile, exactSize, progress)
                                Logger.trace("Download attempt #$attempt for $url finished with result ${ if (result is DownloadResult.Failed) "${result::class.java.name}:${result.code}" else result::class.java.name}")
                                if (result !is DownloadResult.Failed) {
                                    return result
                                }
                                // Only a Failed result gets here; its HTTP code, when present,
                                // decides whether the loop retries.
                                when (result.code) {
                                    // Range not satisfiable: the file on disk is already complete
                                    416 -> {
                                        // metadata, unlike metadataOrNull, throws if the file is
                                        // gone; the size is nullable in okio, hence the 0
                                        // fallback.
                                        val fileSize = fileSystem.metadata(targetFile).size
                                        return DownloadResult.Downloaded(null, null, null, null, null, fileSize ?: 0L)
                                    }
                                    // These client-side rejections would recur on every retry, so
                                    // they are returned at once.
                                    401, 403, 404, 451 -> {
                                        return result
                                    }
                                    else -> {
                                        // The last attempt logs without waiting, and the loop then
                                        // ends with the Failed result after it.
                                        if (attempt == maxAttempts) {
                                            Logger.info("Download attempt #$attempt failed: ${result.error}")
                                        } else {
                                            Logger.info("Download attempt #$attempt failed: ${result.error}, retrying...")
                                            delay(attempt.toDuration(DurationUnit.SECONDS))
                                        }
                                    }
                                }
                            }
                            DownloadResult.Failed("Failed to download $url in $maxAttempts attempts")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // The full stack trace goes to trace level, and warn gets only the joined cause
            // messages; the exception is then rethrown unchanged.
            Logger.trace(e, "Failed to download $url due to exception")
            Logger.warn("Failed to download $url due to exception: ${e.collapsedMessages()}. Enable trace to see more details")
            throw e
        } finally {
            // Removes the entry only when it holds this caller's progress, so a caller that only
            // waited cannot unregister another caller's running download.
            lock.withLock {
                if (activeDownloads[url] == progress) {
                    activeDownloads.remove(url)
                }
            }
        }
    }

    /**
     * Sends a HEAD request with the eTag and maps the response to Ok with its length, Redirect,
     * NotModified or Error.
     */
    private suspend fun tryHeadRequest(url: String, eTag: String?): HeadResult {
        val session = coroutineContext.session
        val result = session.createNewRequest(url, eTag = eTag).head()
        val call = coroutineContext.httpClient.newCall(result.build())
        val resp = try {
            call.await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of being reported as a
            // failed HEAD request.
            throw e
        } catch (e: Throwable) {
            Logger.trace(e) { "Get #$url failed with unexpected exception. Enable HTTP logs for debugging" }
            return HeadResult.Error
        }
        // use closes the response on every branch, since only the status and headers are needed.
        return resp.use {
            if (resp.isSuccessful || resp.isRedirect) {
                Logger.trace {
                    "Get #$url finished with response code ${resp.code}"
                }
                if (resp.isSuccessful) {
                    // A missing or non-numeric Content-Length becomes -1, which never matches a
                    // file size in getFile.
                    HeadResult.Ok(resp.header("Content-Length")?.toLongOrNull() ?: -1L)
                } else HeadResult.Redirect
            } else if (resp.code == 304) {
                Logger.trace {
                    "Get #$url finished with response code ${resp.code}"
                }
                HeadResult.NotModified
            } else {
                Logger.trace { "Get #$url failed with response code ${resp.code}. Enable HTTP logs for debugging" }
                HeadResult.Error
            }
        }
    }

    /**
     * Performs one GET attempt starting at fromByte and appends the body to targetFile; an
     * expectedSize of -1 skips the size checks.
     */
    private suspend fun getFromOffset(
        request: Request.Builder,
        fromByte: Long,
        targetFile: Path,
        expectedSize: Long,
        progress: ActionProgress,
    ): DownloadResult {
        // With 1000 bytes expected, 1000 bytes on disk returns Downloaded without a request, and
        // 1200 bytes returns Failed.
        if (expectedSize != -1L) {
            if (fromByte > expectedSize) {
                return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
            }
            if (fromByte == expectedSize) {
                return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
            }
        }
        if (fromByte > 0) {
            // With 4096 bytes on disk the header is "bytes=4096-", asking only for the rest of the
            // file.
            request.header("Range", "bytes=${fromByte}-")
        }
        // The deadline is set before the call starts, so it covers waiting for the response as
        // well as reading the whole body.
        val deadline = TimeSource.Monotonic.markNow() + downloadManager.networkDownloadTimeout
        val call = coroutineContext.httpClient.newCall(request.build())
        val response = try {
            call.await()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // When the coroutine itself was cancelled, this throws instead of returning a Failed
            // result that getFile would retry.
            coroutineContext.ensureActive()
            Logger.debug(t, "Unexpected error while reading ${call.request().url}")
            Logger.info("Unexpected error while reading ${call.request().url}. ${t.message} Enable debug for more details")
            return DownloadResult.Failed(t.message ?: "Unknown error", null)
        }
        return response.use {
            try {
                val contentLength = fileSystem.metadataOrNull(targetFile)?.size
                // Any result other than Downloaded is returned before the file is opened; a
                // Downloaded result is returned at the end once the body has been written.
                val result = response.toDownloadResult(contentLength)
                if (result !is DownloadResult.Downloaded) {
                    return result
                }
                val range = response.header("Content-Range")
                Logger.info("Downloading from ${response.request.url} (offset $fromByte, Content-Range: $range)")
                // Cancels the HTTP call as soon as the progress gets cancelled
                val cancellationJob = coroutineScope.launch {
                    progress.state.first { it.isCanceled }
                    call.cancel()
                }
                try {
                    val responseBody = response.body ?: return response.toDownloadResult(0L)
                    responseBody.use {
                        val source = responseBody.source()
                        // Appends to the file, so new bytes follow the fromByte bytes already on
                        // disk, matching the offset in the Range header.
                        val sink = fileSystem.appendingSink(targetFile).buffer()
                        // Reads go straight into the sink's own buffer, and the flush after each
                        // read writes them to disk, so the next attempt sees the real file size.
                        val buffer = sink.buffer
                        source.use {
                            sink.use {
                                try {
                                    // Before each read it checks three sources of cancellation:
                                    // the progress, the coroutine's job and the HTTP call.
                                    while (true) {
                                        when {
                                            progress.state.value.isCanceled -> {
                                                call.cancel()
                                                return DownloadResult.Cancelled
                                            }
                                            coroutineContext.job.isCancelled -> {
                                                call.cancel()
                                                return DownloadResult.Cancelled
                                            }
                                            call.isCanceled() -> {
                                                // The call can be cancelled by the watcher job, so a
                                                // cancelled progress is still reported as Cancelled
                                                // rather than Failed.
                                                return if (progress.state.value.isCanceled) DownloadResult.Cancelled else DownloadResult.Failed("Cancelled", response.code)
                                            }
                                        }
                                        // Returns -1 at end of stream; that ends the loop before
                                        // the progress is advanced.
                                        val read = source.read(buffer, DOWNLOAD_BUFFER_SIZE)
                                        sink.flush()
                                        if (read < 0) {
                                            break
                                        }
                                        progress.advance(read)
                                        // The deadline is checked only between reads, after each
                                        // chunk has been written.
                                        if (deadline.hasPassedNow()) {
                                            call.cancel()
                                            return DownloadResult.Failed("Timeout", response.code)
                                        }
                                    }
                                } catch (interrupted: InterruptedIOException) {
                                    call.cancel()
                                    return DownloadResult.Failed("Timeout", response.code)
                                } catch (t: Throwable) {
                                    call.cancel()
                                    return DownloadResult.Failed(t.message ?: "Unknown error", response.code)
                                }
                                // After the loop ends, writeAll copies anything the source still
                                // holds into the file before the sink is closed.
                                sink.writeAll(source)
                                sink.flush()
                            }
                        }
                    }
                } finally {
                    // Stops the watcher on every exit path, so it does not remain in the class's
                    // scope after the download ends.
                    cancellationJob.cancel()
                }
                result
            } catch (t: Throwable) {
                // As in the request step, cancellation of the coroutine takes priority over
                // returning a Failed result.
                coroutineContext.ensureActive()
                Logger.debug(t, "Unexpected error while reading ${call.request().url}. ${t.message}")
                Logger.info("Unexpected error while reading ${call.request().url}. ${t.message} Enable debug for more details")
                DownloadResult.Failed(t.message ?: "Unknown error", response.code)
            }
        }
    }

}

/** The messages of an exception and its causes, joined into one line. */
private fun Throwable.collapsedMessages(): String =
    generateSequence(this) { it.cause }.mapNotNull { it.message }.joinToString(": ")
