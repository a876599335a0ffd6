/*
 * Keeps the current remote application feed in a state flow, starting from a reduced feed parsed
 * from bundled resources and replacing it whenever an update finishes. An update picks its source
 * from the internal settings. Production and staging go through provider feed filters, download,
 * filtering by the filter manager and build-number mapping. A file or URL source is parsed
 * directly, without filters. Remote updates re-download the previous feed's locations in parallel
 * with resolving fresh filters and locations, then keep only the results for the fresh locations.
 * A semaphore created with no free permits gets its permit back after the first finished update.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.extensions.toUriOrNull
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.withAppendedLogPrefix
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class RemoteApplications(
  private val feedFilterManager: FeedFilterManager,
  private val feedFilterProviders: Iterable<FeedFilterProvider>,
  private val feedLocationProvider: FeedLocationProvider,
  private val capabilities: Capabilities,
  private val linkUpdater: LinkUpdater,
  private val applicationFeedDownloader: FeedDownloader,
  private val buildMapper: BuildMapper,
  private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val settingsManager: SettingsManager,
) : ApplicationsRefreshStep, RemoteApplicationsAccess {

  override val refreshStepId: ApplicationsRefreshStepId = ApplicationsRefreshStepId.FEED

  /**
   * The initial value is computed synchronously during construction, and it cannot throw, because
   * the preload catches every Throwable and falls back to an empty feed.
   */
  private val myRemoteFeed = MutableStateFlow(preloadFeedFromResources())

  override val remoteFeed: StateFlow<RemoteFeed> = myRemoteFeed.asStateFlow()

  // Starts with its only permit acquired; released once a feed update has finished
  private val myFirstFeedLoadLock = Semaphore(1, 1)

  /**
   * A new parser is built on each call. It drops items of Unknown package type, applies the OS
   * filter, and passes both locations and feeds through the link updater.
   */
  private fun buildFeedParser() = JsonFeedParser {
    this.capabilities = this@RemoteApplications.capabilities
    osFilter = ::acceptOS
    feedFilter = { it.`package`.type != ApplicationPackageType.Unknown }

    locationMapper = { linkUpdater.updateIfNeeded(it) }
    feedMapper = { linkUpdater.updateIfNeeded(it) }
  }

  /**
   * Builds a reduced feed that keeps feed items, services, plugins and PO URLs but has no patches,
   * enterprise hashes or used feeds.
   */
  private fun preloadFeedFromResources(): RemoteFeed {
    val start = TimeSource.Monotonic.markNow()

    Logger.debug { "Starting preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

    return try {
      val parser = buildFeedParser()

      val feedResource = feedLocationProvider.feedFromResources()
      // getResourceAsStream returns null for a missing resource, which is turned into an exception
      // so that the outer catch yields the empty feed.
      val resource = javaClass.getResourceAsStream(feedResource)
                     ?: throw IllegalStateException("Failed to load bundled feed: '$feedResource' resource not found")
      val feed = resource.use {
        try {
          parser.parse(it)
        } catch (t: Throwable) {
          Logger.debug(t) {
            "Failed to parse JSON document. ${t.message}"
          }
          // Wraps any parse failure, including Errors, in a plain Exception with the parser
          // message attached; the outer catch then logs it at error level.
          throw Exception("Failed to parse JSON. ${t.message}", t)
        }
      }

      Logger.debug {
        "Parsed feed from $feedResource: " +
          "feed generation time: ${feed.feedGenerationTime}, " +
          "includes: ${feed.includedFeeds.size}, " +
          "items: ${feed.feedItems.size}, " +
          "services: ${feed.services.size}, " +
          "plugins: ${feed.plugins.size}, " +
          "patches: ${feed.patches.size}"
      }

      Logger.debug { "Finished parsing bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

      // Providers returning null contribute no filter; with no filters, the fold below keeps every
      // bundled item.
      val allowedFeedFilters = feedFilterProviders.mapNotNull {
        it.getFeedFilterForPreloadedFeed()
      }

      // Filters the bundled feed items by the allowed tools of each preloaded feed filter, without FeedFilterManager
      val remoteFeedItems = allowedFeedFilters.fold(feed.feedItems) { remoteFeed, feedFilter ->
        remoteFeed.filter {
          // An item survives only if every filter's allowed tools match it, and a filter whose
          // allowedTools is null removes all items. For example, with two filters an item must
          // match both to stay.
          feedFilter.allowedTools?.matches(it.applicationType, it.build) ?: false
        }
      }

      val isFromTbe = allowedFeedFilters.any { it.fromTbe }

      // usedFeeds is left empty, so the first remote update takes the non-speculative branch of
      // downloadFeedData.
      val shortRemoteFeed = RemoteFeed(
        feedItems = remoteFeedItems,
        patchItems = listOf(),
        services = feed.services,
        plugins = feed.plugins,
        poUrls = feed.poUrls,
        isFeedFromTbe = if (isFromTbe) FEED_FROM_TBE else FEED_NOT_FROM_TBE,
        enterprisePluginHashes = mapOf(),
        usedFeeds = listOf()
      )

      Logger.debug { "Finished preloading bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)" }

      shortRemoteFeed
    } catch (t: Throwable) {
      Logger.error(t, "Unable to load bundled feed (${start.elapsedNow().inWholeMilliseconds} ms from start)")
      RemoteFeed(
        feedItems = listOf(),
        patchItems = listOf(),
        services = listOf(),
        plugins = listOf(),
        poUrls = mapOf(),
        isFeedFromTbe = FEED_NOT_FROM_TBE,
        enterprisePluginHashes = mapOf(),
        usedFeeds = listOf()
      )
    }
  }

  /**
   * Cancellation is rethrown so that coroutine cancellation propagates. Every other failure
   * becomes a failed Result instead of escaping the refresh step.
   */
  override suspend fun executeRefreshStep(
    reason: ModelUpdateReason,
  ): Result<Unit> = try {
    updateRemoteFeed(reason)
    Result.success(Unit)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun updateRemoteFeed(
    modelUpdateReason: ModelUpdateReason?,
  ) {
    // A null reason is treated as a scheduled update.
    val reason = modelUpdateReason ?: ModelUpdateReason.SCHEDULED_UPDATE
    val settings = settingsManager.settings.value.internal
    val feedSource = "Feed refresh (${settings.toolFeedSource})"
    val feed = withAppendedLogPrefix(feedSource) {
      when (settings.toolFeedSource) {
        ToolFeedSource.PRODUCTION, ToolFeedSource.STAGING -> loadRemoteFeedInternal(reason)
        // A missing path setting yields null, which becomes the empty feed below.
        ToolFeedSource.FILE -> settings.toolFeedFilePath?.let {
          loadCustomFeedFromFile(it.toPath())
        }

        ToolFeedSource.URL -> settings.toolFeedUrl?.let { url ->
          url.toUriOrNull()?.let {
            loadCustomFeedFromRemote(it)
          }
        }
      }
    }
    // If a loader throws, this assignment and the lock release are skipped, and the previous feed
    // stays published.
    myRemoteFeed.value = feed ?: RemoteFeed.empty()
    releaseFeedLoadLock()
  }

  /**
   * Loads the feed from a custom URL
   */
  private suspend fun loadCustomFeedFromRemote(
    feedUri: URI,
  ): RemoteFeed {
    // URI.toURL throws for a URI that is not absolute; that exception propagates to the caller.
    val feedLocation = feedUri.toURL().toString()

    val parsedFeed = applicationFeedDownloader.updateFeeds(listOf(
      FeedLocation(feedLocation)
    ))
    // The feed counts as loaded if any of the five collections has content; otherwise an empty
    // feed is returned and an error is logged.
    return if (parsedFeed.feedItems.isNotEmpty() || parsedFeed.patchItems.isNotEmpty() || parsedFeed.services.isNotEmpty() || parsedFeed.plugins.isNotEmpty() || parsedFeed.poUrls.isNotEmpty()) {
      RemoteFeed(
        feedItems = parsedFeed.feedItems,
        patchItems = parsedFeed.patchItems,
        services = parsedFeed.services,
        plugins = parsedFeed.plugins,
        poUrls = parsedFeed.poUrls,
        isFeedFromTbe = FEED_NOT_FROM_TBE,
        enterprisePluginHashes = mapOf(),
        usedFeeds = listOf()
      )
    } else {
      Logger.error { "Unable to load custom feed from $feedUri, it's empty" }
      RemoteFeed.empty()
    }
  }

  /**
   * Loads the feed from a local file
   */
  private fun loadCustomFeedFromFile(filePath: Path): RemoteFeed {
    // A missing file is reported and answered with an empty feed before any read is attempted.
    val file = filePath.takeIf { it.toFile().exists() }
    if (file == null) {
      Logger.error { "Unable to load custom feed from file: $filePath, file doesn't exist" }
      return RemoteFeed.empty()
    }

    Logger.info { "Loading from $file" }
    try {
      val feed = FileSystem.SYSTEM.source(file).buffer().use {
        // The parser is chosen by the file's extension. Any other extension throws through error,
        // and the catch below turns that into an empty feed.
        when (file.extensionWithoutDot) {
          "feed" -> buildFeedParser().parse(it.inputStream())
          "signed" -> {
            // The path string is passed along with the stream as the document's name.
            applicationFeedJSONLoader.parse(filePath.toString(), it.inputStream())
          }

          else -> error("Feed files other that .feed or .feed.xz.signed are not supported")
        }
      }

      Logger.info {
        "File has been loaded and parsed: " +
          "(feedItems = ${feed.feedItems.size}, " +
          "patches = ${feed.patches.size},  " +
          "plugins = ${feed.plugins.size},  " +
          "poUrls = ${feed.poUrls.size},  " +
          "source = $FEED_NOT_FROM_TBE,  " +
          "enterprisePluginHashes = empty)"
      }

      return RemoteFeed(
        feedItems = feed.feedItems,
        patchItems = feed.patches,
        services = feed.services,
        plugins = feed.plugins,
        poUrls = feed.poUrls,
        isFeedFromTbe = FEED_NOT_FROM_TBE,
        enterprisePluginHashes = mapOf(),
        usedFeeds = listOf()
      )
    } catch (t: Exception) {
      // Only Exceptions are caught here; Errors still propagate to updateRemoteFeed.
      Logger.error(t, "Unable to load custom feed from $filePath")
      return RemoteFeed.empty()
    }
  }

  private suspend fun loadRemoteFeedInternal(
    reason: ModelUpdateReason,
  ): RemoteFeed {
    Logger.debug("Started fetching applications feeds: remote")

    val (feedFilters, locations, parsedFeed) = downloadFeedData(reason)

    val notEmpty = parsedFeed.feedItems.isNotEmpty() || parsedFeed.patchItems.isNotEmpty() || parsedFeed.services.isNotEmpty()
    // With no locations at all, the update continues and publishes whatever the downloader
    // returned.
    if (locations.isEmpty()) {
      Logger.info("Continuing with empty feed locations list")
    } else if (!parsedFeed.success || !notEmpty) {
      Logger.warn("Feed update return an empty result, not updating current feed items")
      errorResult("Downloaded feed were empty")
    }

    // Filters are applied in sequence, each one receiving the output of the previous filter.
    val filteredFeed = feedFilters.fold(parsedFeed) { feed, feedFilter ->
      feedFilterManager.filter(feed, feedFilter)
    }

    val feedItems = filteredFeed.feedItems
    val feedServices = filteredFeed.services
    val feedPlugins = filteredFeed.plugins
    val patchItems = filteredFeed.patchItems
    val enterprisePluginHashes = filteredFeed.enterprisePluginHashes
    // The feed is marked as from TBE if any filter says so.
    val fromTbe = feedFilters.any { it.fromTbe }

    Logger.info("Feed update finished (fromTbe=$fromTbe), found: ${feedItems.size} items, ${patchItems.size} patches")
    val newlyFetchRemoteFeed = RemoteFeed(
      feedItems = feedItems,
      patchItems = patchItems,
      services = feedServices,
      plugins = feedPlugins,
      poUrls = filteredFeed.poUrls,
      isFeedFromTbe = if (fromTbe) FEED_FROM_TBE else FEED_NOT_FROM_TBE,
      enterprisePluginHashes = enterprisePluginHashes,
      usedFeeds = locations
    )
    // The build mapper is updated as a side effect before the new feed is returned and published.
    mapBuildNumbers(newlyFetchRemoteFeed)

    return newlyFetchRemoteFeed
  }

  private fun releaseFeedLoadLock() {
    // The release is attempted only while no permit is free. The catch covers a concurrent update
    // releasing the permit between the check and the call.
    if (myFirstFeedLoadLock.availablePermits == 0) {
      try {
        myFirstFeedLoadLock.release()
      } catch (_: IllegalStateException) {
        // already released
      }
    }
  }

  /**
   * Groups feed items by application type and keeps only items with an ordinal build. Types left
   * with no mappings are dropped. For example, a type with build A (ordinal 5) and build B (no
   * ordinal) maps to just A→5.
   */
  private fun mapBuildNumbers(remoteFeed: RemoteFeed) {
    buildMapper.setMapping(remoteFeed.feedItems.groupBy { it.applicationType }.mapValues { entry ->
      entry.value.mapNotNull { item -> item.ordinalBuild?.let { BuildMapper.BuildMapping(item.build, it) } }
    }.filterValues { it.isNotEmpty() })
  }

  /**
   * When feed locations from the previous update are known, downloads them speculatively in parallel with resolving
   * the current feed filters and locations.
   *
   * Locations that are current but were not downloaded yet are downloaded afterwards, and only the results for the
   * current locations are kept.
   */
  private suspend fun downloadFeedData(
    reason: ModelUpdateReason,
  ): Triple<List<FeedFilter>, List<FeedLocation>, ApplicationFeedDownloaderResult> {
    // This list is empty for the bundled feed and for feeds loaded from a file or custom URL, so
    // those cases take the first branch.
    val previousFeedLocations = myRemoteFeed.value.usedFeeds
    if (previousFeedLocations.isEmpty()) {
      val feedFilters = feedFilterProviders.mapNotNull { it.getFeedFilter() }
      // Feed lists from all filters are flattened. When no filter supplies feeds, nullIfEmpty
      // gives null and the location provider is asked instead.
      val deviceFeeds = feedFilters.mapNotNull { it.feeds }.nullIfEmpty?.flatten()
                        ?: feedLocationProvider.feeds(reason)
      return Triple(
        feedFilters,
        deviceFeeds,
        applicationFeedDownloader.updateFeeds(deviceFeeds, speculative = true)
      )
    } else {
      Logger.debug { "Speculatively re-using ${previousFeedLocations.size} previous feed locations" }

      return coroutineScope {
        val previousPromise = async {
          applicationFeedDownloader.downloadFeeds(
            feeds = previousFeedLocations,
            speculative = true
          )
        }
        val freshPromise = async {
          val filters = feedFilterProviders.mapNotNull { it.getFeedFilter() }
          val feeds = filters.mapNotNull { it.feeds }.nullIfEmpty?.flatten()
                      ?: feedLocationProvider.feeds(reason)
          Pair(filters, feeds)
        }

        // Both tasks run concurrently; the awaits that follow only read results that have already
        // completed.
        awaitAll(previousPromise, freshPromise)

        val previousResult = previousPromise.await()
        val (feedFilters, freshFeedLocations) = freshPromise.await()
        val feedLocationNormalised = freshFeedLocations.toSet()

        val filteredParseResults = previousResult.parseResults.toMutableList()
        var success = previousResult.success
        // Holds the original location of every parse result from the speculative download.
        val previousFeedLocationsWhichNotInFresh = filteredParseResults.map { it.originalLocation }.toSet()

        // Fresh locations that appear neither in those results nor in the previous list still need
        // downloading. For example, with previous [A, B] and fresh [B, C], only C is fetched.
        val feedsLeftToDownload = feedLocationNormalised.filter { loc ->
          !previousFeedLocationsWhichNotInFresh.contains(loc) && !previousFeedLocations.contains(loc)
        }

        if (feedsLeftToDownload.isNotEmpty()) {
          Logger.debug { "Must download feeds from additional locations: [${feedsLeftToDownload.joinToString()}]" }

          val additionalResult = applicationFeedDownloader.downloadFeeds(
            feeds = feedsLeftToDownload,
            speculative = true
          )

          // The combined result is successful if either download succeeded.
          success = success || additionalResult.success
          filteredParseResults += additionalResult.parseResults
        }

        val factory = ApplicationFeedDownloaderResult.Factory
        // Results for locations that are no longer current are discarded. In the example above,
        // A's result is dropped and only B and C remain.
        val freshResult = factory.create(success, filteredParseResults.filter {
          feedLocationNormalised.contains(it.originalLocation)
        })

        Triple(feedFilters, freshFeedLocations, freshResult)
      }

    }
  }

}
