/*
 * Declares how to build a CacheManager for a file path from a serializer and a fallback default
 * value.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager

import kotlinx.serialization.KSerializer

import okio.Path

interface EnterpriseCacheManagerFactory {
  fun <T : Any> create(filePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
