package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataUrl
import kotlinx.serialization.Serializable

/**
 * Icon defaults to null, so JSON without an icon field still deserializes.
 */
@Serializable
data class ExtensionJson(
    val id: PluginId,
    val version: BuildNumber,
    val meta: Meta,
    val apiVersion: BuildNumber,
    val icon: DataUrl? = null,
)
