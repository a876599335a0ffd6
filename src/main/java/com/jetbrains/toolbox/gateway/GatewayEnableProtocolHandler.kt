/*
 * Handles gateway URIs whose path is /enable or /disable by writing the matching boolean into the
 * internal settings' enabled flag through the settings manager; canHandle filters the URIs and
 * handle dispatches on the path.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.net.URI

class GatewayEnableProtocolHandler(
    private val settingsManager: SettingsManager
) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean {
        return uri.host == "gateway" && (uri.path == "/enable" || uri.path == "/disable")
    }

    override suspend fun handle(uri: URI) {
        if (uri.path == "/enable") {
            enable(true)
        } else if (uri.path == "/disable") {
            enable(false)
        }
    }

    private fun enable(value: Boolean) {
        settingsManager.updateSettings {
            // The nested copy replaces only internal.enabled and keeps the other fields as they
            // were.
            it.copy(
                internal = it.internal.copy(
                    enabled = value
                )
            )
        }
    }
}
