/*
 * Downloads a set of feed locations under a mutex, reusing per-feed descriptors cached by the
 * previous successful run. A ConcurrentDownloadSession fetches the feeds. downloadFeeds then walks
 * the included and internal feeds reachable from each requested root, and emits ParsedFeed results
 * tagged with that root. It also rebuilds FeedHolder entries with fresh eTag descriptors, and
 * replaces the cache only when the status reports success or a suppressed error.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.StorageManager
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

/**
 * A cached descriptor is kept only while its cachedAt plus this TTL is not before the current
 * time.
 */
internal val cacheValueTTL: Duration = 1.days
internal val downloadTimeout: Duration = 2.minutes
/**
 * Starting cache value, so the first call runs with no previous feed data.
 */
internal val noCachedFeedData : Map<FeedLocation, FeedHolder> = emptyMap()

class ApplicationFeedDownloader(
    private val internalFeedProvider: InternalFeedProvider,
    private val downloadManager: DownloadManager,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val storageManager: StorageManager,
    private val clock: Clock,
) : FeedDownloader {
    // Serializes calls so that reading the cache, running the session and storing the new cache
    // happen together.
    private val updateFeedMutex = Mutex()
    private val prevFeedDataRef : AtomicReference<Map<FeedLocation, FeedHolder>> = AtomicReference(noCachedFeedData)

    override suspend fun updateFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): ApplicationFeedDownloaderResult {
        val updatedFeed = downloadFeeds(feeds, speculative)
        return ApplicationFeedDownloaderResult.Factory.create(updatedFeed.success, updatedFeed.parseResults)
    }

    override suspend fun downloadFeeds(feeds: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult {
        return updateFeedMutex.withLock {
            Logger.debug(Throwable(), "Update feeds under lock, ${feeds.joinToString()}")
            // For example, a descriptor cached at 10:00 on one day survives until 10:00 the next
            // day and is dropped after that.
            val now = clock.now()
            // Drop cached descriptors that are older than the cache TTL
            val prevFeedData = prevFeedDataRef.get().mapValues { (_, holder) ->
                holder.recreate( holder.feed) { it.cachedAt + cacheValueTTL >= now}
            }
            val status = FeedDownloadStatus()

            val downloadSession = downloadManager.createSession()
            val session = ConcurrentDownloadSession(
                prevFeedData,
                feeds,
                Context(downloadSession, status),
                storageManager,
                applicationFeedJSONLoader,
                internalFeedProvider,
                clock
            )
            session.process(speculative)

            val result = mutableListOf<ParsedFeed>()
            val feedData = hashMapOf<FeedLocation, FeedHolder>()
            // Maps each reachable feed to the requested root it was first reached from. Session
            // results for feeds missing from this map produce no ParsedFeed and no cache entry.
            val relevantFeeds = hashMapOf<FeedLocation, FeedLocation>()
            feeds.forEach { visitFeed(session, relevantFeeds, it, it) }
            session.result.forEach { data ->
                relevantFeeds[data.key]?.let { source ->
                    result.add(ParsedFeed(source, data.value.cachedAt, data.value.eTag, data.value.items))
                    val eTag = data.value.eTag
                    if (eTag != null) {
                        val newDescriptor = FeedDescriptor(
                            data.value.cachedAt,
                            parseInstantSafe(data.value.items.feedGenerationTime),
                            eTag
                        )
                        // An existing holder is recreated from the new data, keeping only
                        // descriptors with a different eTag, and then the fresh descriptor is
                        // added, so each eTag is held once. Without a previous holder, a new one
                        // is created before the descriptor is added.
                        prevFeedData[data.key]
                            ?.recreate(data.value) { it.eTag != eTag }
                            ?.also { updatedHolder -> updatedHolder.add(newDescriptor) }
                            ?.also { updatedHolder -> feedData[data.key] = updatedHolder }
                            ?: FeedHolder(data.value, 4).also { updatedHolder -> updatedHolder.add(newDescriptor) }.also { updatedHolder -> feedData[data.key] = updatedHolder }
                    } else {
                        // With no eTag, no descriptor is recorded and this feed's earlier
                        // descriptors are not carried over.
                        feedData[data.key] = FeedHolder(data.value, 4)
                    }
                }
            }

            // On failure the old cache is kept, so the next call reuses the earlier descriptors.
            if (status.successful || status.suppressError) {
                prevFeedDataRef.set(feedData)
            }

            UpdateFeedResult(status.successful || status.suppressError, result)
        }
    }

    // Depth-first walk. Because the first visit of a target wins, a feed shared by two roots is
    // credited to the earlier root, and cycles terminate.
    private fun visitFeed(session: ConcurrentDownloadSession,
                  relevantFeeds: HashMap<FeedLocation, FeedLocation>,
                  target: FeedLocation,
                  source: FeedLocation) {
        if (target in relevantFeeds) return
        relevantFeeds[target] = source
        session.result[target]?.let {
            for (sub in it.items.includedFeeds) {
                visitFeed(session, relevantFeeds, sub, source)
            }
            // The mere presence of this property adds the internal feed locations under the same
            // root.
            if (it.items.properties["use_jb_cdn"] != null) {
                for (internal in internalFeedProvider.getInternalFeedLocations()) {
                    visitFeed(session, relevantFeeds, internal, source)
                }
            }
        }
    }
}

/**
 * Malformed timestamps become null, so a descriptor is still built without a generation time.
 */
internal fun parseInstantSafe(isoString: String): Instant? {
    return try {
        Instant.parse(isoString)
    } catch (e: IllegalArgumentException) {
        null
    }
}
