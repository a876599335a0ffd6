package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What an organisation's policies have applied to one installed tool, so that the next policy
 * change knows what to undo. A null list means nothing of that kind was applied.
 */
@Serializable
@SerialName("enterprise")
data class EnterpriseChannelExtension(
    val enterpriseVmOptions: List<EnterpriseVmOption>? = null,
    val enterpriseDisabledPlugins: List<EnterpriseSetting>? = null,
    val enterpriseNotDisabledPlugins: List<EnterpriseSetting>? = null,
    val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
    val isUnmanaged: Boolean = false,
) : ChannelExtension

/**
 * A plugin the organisation required and the app installed into the tool.
 */
@Serializable
data class EnterpriseInstalledPlugin(
    val pluginId: PluginId,
    val forced: Boolean,
    val url: String,
    val version: BuildNumber? = null,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.Stable,
    val source: EnterprisePluginSource? = null,
    val unpackedPluginFolderName: String? = null,
    val eTag: String? = null,
)

val Channel.enterprise: EnterpriseChannelExtension?
    get() = extensions.filterIsInstance<EnterpriseChannelExtension>().firstOrNull()
