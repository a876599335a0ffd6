/*
 * Provides the enterprise feed filter. With machine config and an active account, getFeedFilter
 * downloads JSON from the server's api/tools endpoint, decodes it, prefixes relative feed URLs
 * with the server URL and emits the result into the cached state. Without config it returns null.
 * Without an account, or after any failure other than cancellation, it returns the cached filter.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rest.enterpriseSettingsRequest
import com.jetbrains.toolbox.enterprise.rest.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.network.DownloadManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import kotlin.coroutines.cancellation.CancellationException
import org.tinylog.kotlin.Logger

internal class EnterpriseFeedFilterProvider(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  enterpriseFeedFilterProviderCache: EnterpriseFeedFilterProviderCache
) : FeedFilterProvider {

  /**
   * Filter state comes from the injected cache, so its last emitted value outlives a failed or
   * skipped fetch and is what every fallback path returns.
   */
  private val state = enterpriseFeedFilterProviderCache.cache

  override suspend fun getFeedFilter(): FeedFilter? {
    val machineConfig = enterpriseConfigManager.config.value?.machineConfig ?: return null
    // With no active account the network is skipped entirely and the cached filter, possibly null,
    // is returned unchanged.
    if (enterpriseAccountProvider.activeAccount.value == null) {
      return state.value
    }

    return try {
      loadFeedFilter(machineConfig).addUrlPrefixToFeedsIfApplicable(machineConfig.tbeServerUrl).also {
        state.emit(it)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Any other exception falls back to the cached filter instead of propagating.
      Logger.error(e, "Unexpected error occurred when fetching TBE Filters. Switching to caches.")
      state.value
    }
  }

  override fun getFeedFilterForPreloadedFeed(): FeedFilter? {
    // Never fetches. Like getFeedFilter it yields null without machine config, and otherwise
    // whatever filter is currently cached.
    return if (enterpriseConfigManager.config.value?.machineConfig == null) {
      null
    } else {
      state.value
    }
  }

  internal fun FeedFilter.addUrlPrefixToFeedsIfApplicable(prefix: String): FeedFilter {
    val normalizedPrefix = prefix.normalizeLink()

    // Relative feed URLs are resolved against the TBE server URL
    return copy(feeds = feeds?.map {
      // The check is a plain prefix match, so "https" URLs also stay untouched. With server
      // "base", "feeds/a.json" becomes "base/feeds/a.json".
      if (!it.url.startsWith("http")) {
        it.addUrlPrefix(normalizedPrefix)
      } else {
        it
      }
    })
  }

  private fun FeedLocation.addUrlPrefix(prefix: String): FeedLocation {
    return copy(url = "$prefix$url")
  }

  private fun String.normalizeLink(): String {
    // Removes at most one trailing slash and then adds one, so "base" and "base/" both give
    // "base/".
    return removeSuffix("/") + "/"
  }

  private suspend fun loadFeedFilter(config: TbeMachineConfig): FeedFilter {
    Logger.debug("TBE Filter loading has been started")
    val session = downloadManager.createSession()

    val downloadFeedUrl = buildToolsUrl(config)

    val (result, content) = session.getAsync(downloadFeedUrl, 5L * 1024 * 1024)
    if (!result.isSuccessful) {
      errorResult("Could not download TBE Filter from $downloadFeedUrl, reason: $result")
    }
    val feedFilterDto = try {
      jsonx.decodeFromString(FeedFilterDto.serializer(), content.decodeToString())
    } catch (e: Exception) {
      errorResult("Failed to parse TBE Filter response: ${e.message}", e)
    }
    Logger.info("TBE Filter received: includes ${feedFilterDto.tools.size} tools")
    Logger.debug { "TBE Filter received contents: $feedFilterDto" }
    return feedFilterDto.toFeedFilter()
  }

  /**
   * An invalid server URL makes toHttpUrl throw, and getFeedFilter catches that and answers with
   * the cached filter.
   */
  private fun buildToolsUrl(config: TbeMachineConfig) = "${config.tbeServerUrl.normalizeLink()}api/tools"
    .toHttpUrl()
    .newBuilder()
    .addEnterpriseSettingsRequest(enterpriseSettingsRequest())
    .build()
    .toString()

}
