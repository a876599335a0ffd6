/*
 * Wraps a plugin channel name as a serializable inline string, with Stable as the default.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
@JvmInline
value class EnterprisePluginChannel(val value: String) {
    companion object {
        val Stable = EnterprisePluginChannel("Stable")
    }
}
