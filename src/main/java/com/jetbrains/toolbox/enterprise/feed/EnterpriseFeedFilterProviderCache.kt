/*
 * Binds the generic enterprise cache manager to FeedFilter, giving the filter provider its shared
 * cached filter state.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.manager.CacheManager

internal class EnterpriseFeedFilterProviderCache(
  cacheManager: CacheManager<FeedFilter>
): EnterpriseCacheManager<FeedFilter>(cacheManager)
