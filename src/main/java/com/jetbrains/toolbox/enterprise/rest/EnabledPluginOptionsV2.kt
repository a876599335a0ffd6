/*
 * Serializable plugin options; a missing autoInstalled field decodes to an empty list.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class EnabledPluginOptionsV2(
    val autoInstalled: List<PluginInstallDataV2> = emptyList(),
)
