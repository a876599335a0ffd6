/*
 * Defines a serializable payload for installing a plugin: a download URL and its setting, with an
 * optional version, channel, source and metadata.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannel
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSource
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only url and the JSON key pluginData (read into enterpriseSetting) are required when decoding;
 * missing fields take their defaults, so channel becomes Stable and the rest null.
 */
@Serializable
data class PluginInstallDataV2(
    val url: String,
    @SerialName("pluginData")
    val enterpriseSetting: EnterpriseSetting,
    val version: BuildNumber? = null,
    val channel: EnterprisePluginChannel = EnterprisePluginChannel.Stable,
    val source: EnterprisePluginSource? = null,
    val metadata: PluginMetadata? = null
)
