/*
 * Each created cache is a MutableStateFlow seeded from disk. A coroutine in the given scope
 * watches it and writes every later value back. Callers change a cache only by assigning to its
 * value or calling reset, and the writes happen asynchronously in that scope.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Caches kept as JSON files: a key names a file in the cache folder. The file is read once when
 * the cache is created (the default stands in for a missing or unreadable one) and rewritten on
 * every change.
 */
class CacheManagerFactoryImpl(
    private val fs: FileSystem,
    private val imageManager: ImageManager,
    private val paths: WellKnownPaths,
    private val scope: CoroutineScope,
) : CacheManagerFactory {
    /**
     * ignoreUnknownKeys lets files with extra fields still decode. encodeDefaults writes fields
     * even when they equal their defaults. allowStructuredMapKeys lets maps with non-primitive
     * keys be encoded.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; allowStructuredMapKeys = true }

    override fun <T> create(key: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> =
        create(paths.toolboxCacheLocation.resolve(key), serializer, defaultValue)

    override fun <T> create(path: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> {
        val loaded = try {
            // A missing file gives the default without a warning. A present but malformed file
            // goes to the catch.
            if (fs.exists(path)) json.decodeFromString(serializer, fs.read(path) { readUtf8() }) else defaultValue
        } catch (e: Exception) {
            Logger.warn(e) { "Cache $path is unreadable; it starts from its default" }
            defaultValue
        }
        val cache = MutableStateFlow(loaded)
        scope.launch {
            // drop(1) skips the loaded value, so creating a cache never rewrites its file. The
            // StateFlow does not re-emit equal values and may skip intermediate ones, so only the
            // latest value is written.
            cache.drop(1).collect { value ->
                try {
                    // Creates the parent folders on each write, in case the cache folder is
                    // missing.
                    path.parent?.let { fs.createDirectories(it) }
                    fs.write(path) { writeUtf8(json.encodeToString(serializer, value)) }
                } catch (e: Exception) {
                    // A failed write is only logged. The in-memory value stays, and the next
                    // change tries again.
                    Logger.warn(e) { "Cache $path can't be written" }
                }
            }
        }
        return object : CacheManager<T> {
            override val cache = cache
            override fun reset() {
                // If the cache already equals the default, the StateFlow emits nothing and no
                // write happens.
                cache.value = defaultValue
            }
        }
    }
}
