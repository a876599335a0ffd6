/*
 * Serializable inline wrapper giving plugin id strings their own type.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class PluginId(val id: String)
