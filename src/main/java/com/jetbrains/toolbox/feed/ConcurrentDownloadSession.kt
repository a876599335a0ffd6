/*
 * Downloads a set of feeds concurrently, at most 24 at a time, and gathers the successfully
 * obtained ones into `result` keyed by location. `process` seeds downloads through
 * `startDownload`, which queues one deferred `processFeed` per location, then drains that queue. A
 * parsed feed can list further feeds, which `includeNested` queues while the parent download is
 * still running, so the queue grows as it is drained. Requests carry the previously seen ETags,
 * and on a 304, a network error, a 5xx or an older server copy the previously cached feed is
 * reused. Success and error-suppression flags are set on `context.status` along the way.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.StorageManager
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

internal class ConcurrentDownloadSession(
    val prevFeedData: Map<FeedLocation, FeedHolder>,
    val newFeeds: Iterable<FeedLocation>,
    val context: Context,
    val storageManager: StorageManager,
    val applicationFeedJSONLoader: ApplicationFeedJSONLoader,

    private val internalFeedProvider: InternalFeedProvider,
    val clock: Clock,
) {
    /**
     * Records every location passed to `startDownload`; only `includeNested` checks it, so a feed
     * listed by several parents is fetched once.
     */
    private val downloadStarted: HashSet<FeedLocation> = HashSet()

    /**
     * Filled by `startDownload`, including from inside running downloads, and drained by
     * `process`.
     */
    val downloads: ConcurrentLinkedQueue<Deferred<FeedResult>> = ConcurrentLinkedQueue()
    /**
     * Holds only `FeedResult.OK` outcomes; every other result kind is dropped by `process`.
     */
    val result: ConcurrentHashMap<FeedLocation, ParsedFeedInternal> = ConcurrentHashMap()
    private val concurrentDownloadsLimit = 24
    /**
     * Coroutines are started at once by `startDownload`, but each waits here for a permit in
     * `processFeed`, so at most 24 requests run together.
     */
    private val semaphore = Semaphore(concurrentDownloadsLimit)

    /**
     * With `speculative`, every previously known feed is refreshed plus any new location not
     * already known; otherwise only `newFeeds` are fetched.
     */
    suspend fun process(speculative: Boolean) {
        coroutineScope {
            var urlCount = 0
            if (speculative) {
                for (feedURL in prevFeedData.keys) {
                    startDownload(this, feedURL)
                    urlCount++
                }
                for (feedURL in newFeeds) {
                    if (!prevFeedData.containsKey(feedURL)) {
                        startDownload(this, feedURL)
                        urlCount++
                    }
                }
            } else {
                for (feedURL in newFeeds) {
                    startDownload(this, feedURL)
                    urlCount++
                }
            }
            Logger.info("Concurrent feed download started, begin with $urlCount URLs")

            // A child download is queued by `includeNested` before its parent's deferred
            // completes, so once the last awaited result is in, an empty poll means nothing else
            // is pending.
            var download = downloads.poll()
            while (download != null) {
                val feedResult = download.await()
                if (feedResult is FeedResult.OK) {
                    result[feedResult.feedLocation] = feedResult.feed
                }
                download = downloads.poll()
            }
        }
    }

    /**
     * Must be called with the scope that `process` opened, so that every download finishes before
     * `process` returns.
     */
    fun startDownload(scope: CoroutineScope, feedLocation: FeedLocation) {
        downloadStarted.add(feedLocation)

        val prevFeedDataHolder = prevFeedData[feedLocation]
        // Joins the ETag of every descriptor in the previous holder, e.g. descriptors tagged a and
        // b give "a, b"; no holder or an empty list yields null and no If-None-Match header.
        val recentETags: String? = prevFeedDataHolder
            ?.toList()
            ?.map(FeedDescriptor::eTag)
            ?.takeIf(List<String?>::isNotEmpty)
            ?.joinToString(", ")

        // no-cache makes the HTTP client revalidate with the server instead of answering from its
        // own cache.
        val request = Request.Builder()
            .cacheControl(
                CacheControl.Builder().noCache()
                    .build()
            )
            .url(feedLocation.url)
            .header("User-Agent", Build.userAgent)
            .run { if (recentETags != null) header("If-None-Match", recentETags) else this }
            .build()

        val call = context.session.httpClient.newCall(request)

        // The call object exists now, but it is executed only after `processFeed` acquires a
        // permit.
        downloads.add(scope.async {
            processFeed(scope, feedLocation, request, call, recentETags)
        })
    }

    /**
     * Produces exactly one `FeedResult` per location: OK, NoContent, Failed, Censored, Forbidden
     * or TimedOut.
     */
    private suspend fun processFeed(
        scope: CoroutineScope,
        feedLocation: FeedLocation,
        request: Request,
        call: Call,
        eTags: String?
    ): FeedResult = semaphore.withPermit {
        // The permit just taken is already counted, so the logged concurrency includes this
        // download.
        val permitsAvailable = semaphore.availablePermits
        val concurrentDownloads = concurrentDownloadsLimit - permitsAvailable
        Logger.debug("Updating feed ${feedLocation.url}, using eTag values: [$eTags], current concurrency: $concurrentDownloads")

        // The timeout covers the request, the parsing and the fallbacks; when it expires the block
        // yields null and the result becomes `TimedOut`.
        withTimeoutOrNull(downloadTimeout) {
            val start = clock.now()

            val response: Response = try {
                call.await()
            } catch (e: CancellationException) {
                throw e
            } catch (t: IOException) {
                val message = when (t) {
                    is ConnectException -> "Connection to ${request.url} failed: ${t.message}"
                    is UnknownHostException -> "Host ${request.url} not found: ${t.message}"
                    is SocketTimeoutException -> "Connection to ${request.url} timed out: ${t.message}"
                    else -> t.message ?: "Unknown IO error ${this}"
                }
                Logger.warn("Unable to download feed from ${feedLocation.url}: $message")

                // A proxy authentication failure is hidden from error reporting rather than
                // surfaced to the user.
                if (t.message == "Failed to authenticate with proxy") {
                    context.status.suppressError = true
                }

                // On a network error the previous copy, if any, is reported as OK so the feed
                // stays available.
                val prevFeed = prevFeedData[feedLocation]?.feed
                return@withTimeoutOrNull if (prevFeed != null) {
                    Logger.warn("Using previous feed for ${feedLocation.url} due to network error: $message")

                    FeedResult.OK(feedLocation, prevFeed)
                } else {
                    FeedResult.Failed(feedLocation)
                }
            } catch (e: Throwable) {
                // Any other failure of the call yields `Failed` without a log entry.
                return@withTimeoutOrNull FeedResult.Failed(feedLocation)
            }

            // `use` closes the response on every branch, including the early returns.
            response.use { resp ->
                if (resp.isSuccessful) {
                    try {
                        // A missing body falls through to `NoContent`.
                        resp.body?.byteStream()?.use { byteStream ->
                            val eTag = resp.header("ETag")
                            val prevFeed = prevFeedData[feedLocation]?.feed
                            val parsedFeed = applicationFeedJSONLoader.parse(feedLocation.url, byteStream, eTag)
                            context.status.successful = true

                            val prevGenerationTime =
                                prevFeed?.run { parseInstantSafe(items.feedGenerationTime) }
                            val actualGenerationTime = parseInstantSafe(parsedFeed.feedGenerationTime)

                            // If the cached copy has a later generation time than the server's
                            // copy, the cached copy wins; a time that fails to parse disables this
                            // check and the new copy is used.
                            val actualFeed =
                                if (prevFeed != null && prevGenerationTime != null && actualGenerationTime != null && prevGenerationTime > actualGenerationTime) {
                                    Logger.warn("Server response for ${feedLocation.url} is outdated: cached generation time [$prevGenerationTime], server time [$actualGenerationTime]")

                                    prevFeed
                                } else {
                                    ParsedFeedInternal(
                                        cachedAt = clock.now(),
                                        eTag = eTag,
                                        items = parsedFeed,
                                    )
                                }

                            // Included feeds are queued for new and reused copies alike, before
                            // this result is returned.
                            includeNested(scope, actualFeed)

                            FeedResult.OK(feedLocation, actualFeed)
                        } ?: FeedResult.NoContent(feedLocation)
                    } catch (unrecoverable: Throwable) {
                        // Rethrows if this coroutine was cancelled during parsing, so cancellation
                        // is not turned into `Failed`.
                        currentCoroutineContext().ensureActive()

                        Logger.warn(unrecoverable, "Unable to parse feed from '${feedLocation.url}': ${unrecoverable.message}")

                        FeedResult.Failed(feedLocation)
                    }
                } else {
                    when (resp.code) {
                        // A 304 is trusted only if the returned ETag matches one of the
                        // descriptors whose ETag was sent and a previous feed exists.
                        HttpURLConnection.HTTP_NOT_MODIFIED -> {
                            val eTag = resp.header("ETag")
                            val feedDataHolder = prevFeedData[feedLocation]
                            val feedDescriptor = feedDataHolder?.toList()?.find { it.eTag == eTag }
                            val prevFeed = feedDataHolder?.feed

                            if (feedDescriptor == null || prevFeed == null) {
                                Logger.warn("ETag mismatch ${feedLocation.url} [$eTag]: ${resp.message}")

                                FeedResult.Failed(feedLocation)
                            } else {
                                // If the cached feed carries a different ETag than the matched
                                // descriptor, it is returned unchanged; if its generation time is
                                // older than the descriptor's, it is also kept as is; otherwise it
                                // is re-stamped with the current time and the server's ETag.
                                val actualFeed =
                                    if (prevFeed.eTag != eTag) {
                                        prevFeed
                                    } else {
                                        val cachedGenerationTime = parseInstantSafe(prevFeed.items.feedGenerationTime)
                                        val actualGenerationTime = feedDescriptor.feedGenerationTime

                                        if (cachedGenerationTime != null && actualGenerationTime != null && cachedGenerationTime < actualGenerationTime) {
                                            Logger.warn("Cached feed for ${feedLocation.url} is outdated, but server eTag matches: $eTag, time: ${clock.now().minus(start)}")
                                            prevFeed
                                        } else {
                                            Logger.debug("Use cached feed for ${feedLocation.url}, eTag matches: $eTag, time: ${clock.now().minus(start)}")
                                            ParsedFeedInternal(
                                                cachedAt = clock.now(),
                                                eTag = eTag,
                                                items = prevFeed.items,
                                            )
                                        }
                                    }

                                context.status.successful = true

                                includeNested(scope, actualFeed)

                                FeedResult.OK(feedLocation, actualFeed)
                            }
                        }

                        // 451 is Unavailable For Legal Reasons.
                        451 -> {
                            // Unavailable for legal reasons: don't report it as an error.
                            context.status.suppressError = true

                            FeedResult.Censored(feedLocation)
                        }

                        else -> {
                            val prevFeed = prevFeedData[feedLocation]?.feed

                            // Only 500 to 599 fall back to the previous copy; 4xx codes and other
                            // unexpected codes do not.
                            if (prevFeed != null && resp.code in HttpURLConnection.HTTP_INTERNAL_ERROR..599) {
                                Logger.warn("Using previous feed for ${feedLocation.url} due to server error, code ${resp.code}")

                                FeedResult.OK(feedLocation, prevFeed)
                            } else {
                                Logger.warn("Unable to download feed from ${feedLocation.url}: ${resp.message}")

                                // For a 403 on a location flagged to skip when unauthorized, a
                                // retry-after time of now plus one day, in epoch milliseconds, is
                                // stored in settings.
                                if (resp.code == HttpURLConnection.HTTP_FORBIDDEN && feedLocation.shouldSkipUpdateWhenUnauthorized) {
                                    // Wait one day until next check.
                                    storageManager.storage.update { it.copy(feedSkipRetryAfter = clock.now().plus(1.days).toEpochMilliseconds()) }

                                    FeedResult.Forbidden(feedLocation)
                                } else
                                    FeedResult.Failed(feedLocation)
                            }
                        }
                    }
                }
            }

        } ?: FeedResult.TimedOut(feedLocation)
    }

    /**
     * Queues downloads for the feeds that `feed` lists, plus the internal feed locations when its
     * properties contain "use_jb_cdn" with any value.
     */
    private fun includeNested(
        scope: CoroutineScope,
        feed: ParsedFeedInternal,
    ) {
        buildList {
            addAll(feed.items.includedFeeds)
            if (feed.items.properties["use_jb_cdn"] != null) {
                addAll(internalFeedProvider.getInternalFeedLocations())
            }
        }
            // Avoid duplicate feeds
            .forEach { if (!downloadStarted.contains(it)) startDownload(scope, it) }
    }

}
