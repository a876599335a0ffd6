package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes what action should be performed on a plugin in case of a hit in one of the plugin rules.
 */
@Serializable
enum class PluginRuleAction {
    @SerialName("force-restrict")
    FORCE_RESTRICT,

    @SerialName("restrict")
    RESTRICT,

    @SerialName("disable")
    DISABLE,

    @SerialName("allow")
    ALLOW,

    @SerialName("auto-install")
    AUTO_INSTALL,

    @SerialName("force-auto-install")
    FORCE_AUTO_INSTALL,

    /**
     * Without a SerialName, this entry matches only the literal string UNKNOWN.
     */
    UNKNOWN
}
