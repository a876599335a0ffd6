/*
 * Lists the five proxy modes; the lowercase JSON names in the serial annotations are what settings
 * files store and read.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Proxy configuration type.
 */
@Serializable
enum class ProxyType {
    @SerialName("disabled")   Disabled,
    @SerialName("system")     System,
    @SerialName("automatic")  Automatic,
    @SerialName("http")       HTTP,
    @SerialName("socks")      SOCKS
}
