/*
 * Serializable statistics setting, off by default, written under the key "allow" rather than
 * "enabled".
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSettings(
    /**
     * Whether usage statistics are enabled.
     */
    @SerialName("allow")
    val enabled: Boolean = false
)
