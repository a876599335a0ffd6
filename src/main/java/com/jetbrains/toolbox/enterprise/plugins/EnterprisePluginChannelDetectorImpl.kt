/*
 * Looks up one plugin's subscription channels. The resolver names the tool's subscriptions file,
 * which is read as UTF-8 and decoded whole into a map. The plugin's entry in that map becomes an
 * EnterpriseSubscriptionChannels value.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Reads the channel a plugin is subscribed to from the tool's subscriptions file, a JSON object
 * keyed by plugin id.
 */
class EnterprisePluginChannelDetectorImpl(
    private val fileSystem: FileSystem,
    private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
) : EnterprisePluginChannelDetector {
    override suspend fun detectPluginChannel(toolInstance: ToolInstance, pluginId: PluginId?): EnterpriseSubscriptionChannels? {
        pluginId ?: return null
        val path = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(toolInstance) ?: return null
        // Every miss ends in null: no plugin id, no path, no file, or no entry for the id. A read
        // or decode failure is logged as a warning and also gives null, so callers cannot tell a
        // broken file from an absent one.
        return try {
            if (!fileSystem.exists(path)) return null
            val subscriptions = jsonx.decodeFromString(
                MapSerializer(String.serializer(), Subscription.serializer()),
                fileSystem.read(path) { readUtf8() },
            )
            // Entries are keyed by the id's string form. serverDefinedChannel is null when the
            // entry omits it.
            subscriptions[pluginId.id]?.let { EnterpriseSubscriptionChannels(it.selectedChannel, it.serverDefinedChannel) }
        } catch (e: Exception) {
            Logger.warn(e, "Unable to read plugin subscriptions from $path")
            null
        }
    }

    @Serializable
    private data class Subscription(
        val selectedChannel: EnterprisePluginChannel,
        val serverDefinedChannel: EnterprisePluginChannel? = null,
    )
}
