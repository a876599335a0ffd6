/*
 * Specializes the generic enterprise cache manager for lists of ServiceV2, passing the given
 * CacheManager to its constructor.
 */
package com.jetbrains.toolbox.enterprise.settings.service

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.manager.CacheManager

class EnterpriseServiceCache(cacheManager: CacheManager<List<ServiceV2>>) :
        EnterpriseCacheManager<List<ServiceV2>>(cacheManager)
