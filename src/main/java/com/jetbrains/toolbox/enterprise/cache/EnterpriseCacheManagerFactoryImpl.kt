/*
 * Implements the enterprise factory by passing the path, serializer and default straight to the
 * wrapped CacheManagerFactory, adding no behavior of its own.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory

import kotlinx.serialization.KSerializer

import okio.Path

class EnterpriseCacheManagerFactoryImpl(private val cacheManagerFactory: CacheManagerFactory) : EnterpriseCacheManagerFactory {
  override fun <T : Any> create(filePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> {
    return cacheManagerFactory.create(filePath, serializer, defaultValue)
  }
}
