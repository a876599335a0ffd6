/*
 * Holds the cached list of enterprise auto-installed tools by handing the given cache manager to
 * the shared base class.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.CacheManager

class EnterpriseAutoInstalledToolsCache(
  cacheManager: CacheManager<List<AutoInstalledToolV2>>,
) : EnterpriseCacheManager<List<AutoInstalledToolV2>>(cacheManager)
