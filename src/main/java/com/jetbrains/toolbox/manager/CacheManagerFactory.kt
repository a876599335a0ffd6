/*
 * Builds a CacheManager located by a string key or an okio Path, with a kotlinx serializer and a
 * default value.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.KSerializer
import okio.Path

interface CacheManagerFactory {
    fun <T> create(key: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>

    fun <T> create(path: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
