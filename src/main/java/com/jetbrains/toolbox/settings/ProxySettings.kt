package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Proxy configuration settings.
 */
@Serializable
data class ProxySettings(
    val type: ProxyType = ProxyType.System,
    @SerialName("config_url") val configurationUrl: String = "",
    val host: String = "",
    val port: Int = 0,
    val auth: ProxyAuthSettings = ProxyAuthSettings()
)
