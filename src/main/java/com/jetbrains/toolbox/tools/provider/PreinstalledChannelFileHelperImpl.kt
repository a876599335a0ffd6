/*
 * Loads preinstalled channels from JSON files in one directory. getAll reads each listed entry
 * through readChannel, drops entries that fail to parse, and keys each remaining channel by an id
 * built from its file name.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

internal class PreinstalledChannelFileHelperImpl(
    private val preinstalledChannelDirectory: Path,
    private val fileSystem: FileSystem
) : PreinstalledChannelFileHelper {
    /**
     * Unknown keys are skipped, and coerceInputValues replaces nulls in non-nullable fields and
     * unknown enum values with defaults.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
        prettyPrint = true
    }

    private val channelPrefix = "preinstalled-"

    override fun getAll(): Map<ChannelId, PreinstalledChannel> {
        // A missing directory yields an empty map and a debug log. If two files share a name
        // without extension, the later entry wins in toMap.
        return fileSystem.listOrNull(preinstalledChannelDirectory)?.mapNotNull { channelPath ->
            readChannel(channelPath)?.let { channelPathToId(channelPath) to it }
        }?.toMap() ?: run {
            Logger.debug("Preinstalled channel directory is absent, expected at: $preinstalledChannelDirectory")
            return@getAll mapOf()
        }
    }

    /**
     * For example, a file named eap.json yields preinstalled-eap.
     */
    private fun channelPathToId(channelPath: Path): ChannelId =
        ChannelId(channelPrefix + channelPath.nameWithoutExtension)

    private fun readChannel(channelPath: Path): PreinstalledChannel? {
        return try {
            fileSystem.source(channelPath).buffer().use { bufferedSource ->
                parser.decodeFromBufferedSource(PreinstalledChannel.serializer(), bufferedSource)
            }
        } catch (e: Exception) {
            Logger.error(e, "Couldn't parse $channelPath")
            null
        }
    }
}
