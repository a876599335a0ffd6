/*
 * Abstract base that forwards CacheManager calls to the given instance through delegation, unless
 * a subclass overrides them.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager

abstract class EnterpriseCacheManager<T>(
  cacheManager: CacheManager<T>) : CacheManager<T> by cacheManager
