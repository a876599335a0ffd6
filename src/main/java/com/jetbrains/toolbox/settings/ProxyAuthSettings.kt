package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * Proxy authentication settings.
 */
@Serializable
data class ProxyAuthSettings(
    val username: String = ""
)
