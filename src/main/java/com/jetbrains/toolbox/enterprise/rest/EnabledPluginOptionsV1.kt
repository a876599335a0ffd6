/*
 * Serializable plugin options; a missing autoInstalledPlugins field decodes to an empty list.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnabledPluginOptionsV1(
    val autoInstalledPlugins: List<PluginInstallDataV1> = emptyList(),
)
