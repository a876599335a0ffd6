/*
 * Reads, writes and prunes the per-channel files. Writes go through a temporary file that is then
 * moved over the real one. readAll and retain look only at names ending in .json, so a leftover
 * .json.tmp is neither read nor deleted.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps one JSON file per channel, `<channel id>.json` in [channelDirectory], holding the channel
 * and its installed tool. A file that doesn't decode reads as a channel without an instance.
 */
class ChannelFileHelperImpl(
    private val channelDirectory: Path,
    serializersModule: SerializersModule,
    private val fileSystem: FileSystem,
) : ChannelFileHelper {
    private val json = Json {
        this.serializersModule = serializersModule
        // Keys that the ToolInstance serializer doesn't know are skipped rather than failing the
        // decode.
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    private fun fileOf(id: ChannelId) = channelDirectory.resolve("${id.value}.json")

    override suspend fun readAll(): Map<ChannelId, ToolInstance?> {
        if (!fileSystem.exists(channelDirectory)) return emptyMap()
        // The channel id is the file name without its suffix, so "abc.json" gives
        // ChannelId("abc").
        return fileSystem.list(channelDirectory).filter { it.name.endsWith(".json") }.associate { file ->
            ChannelId(file.name.removeSuffix(".json")) to try {
                json.decodeFromString(ToolInstance.serializer(), fileSystem.read(file) { readUtf8() })
            } catch (e: Exception) {
                Logger.warn(e, "Cannot read channel file $file")
                null
            }
        }
    }

    override suspend fun write(id: ChannelId, instance: ToolInstance) {
        fileSystem.createDirectories(channelDirectory)
        val file = fileOf(id)
        val temp = channelDirectory.resolve("${id.value}.json.tmp")
        fileSystem.write(temp) { writeUtf8(json.encodeToString(ToolInstance.serializer(), instance)) }
        // The move replaces the target with a fully written file, so a reader never sees a
        // half-written channel.
        fileSystem.atomicMove(temp, file)
    }

    override suspend fun retain(channelIds: Collection<ChannelId>) {
        if (!fileSystem.exists(channelDirectory)) return
        val kept = channelIds.map { fileOf(it) }.toSet()
        // Deletes every channel file whose id isn't in channelIds; an empty collection deletes
        // them all.
        fileSystem.list(channelDirectory).filter { it.name.endsWith(".json") && it !in kept }.forEach { fileSystem.delete(it) }
    }

    override suspend fun remove(id: ChannelId) {
        fileSystem.delete(fileOf(id))
    }
}
