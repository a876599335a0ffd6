/*
 * Turns internal mode on or off for URLs whose host is "toolbox" and whose path starts with
 * "/internal/". canHandle filters on host and path prefix. handle reads the rest of the path,
 * rewrites the internal settings, logs the change and shows a translated notification.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import java.net.URI
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications,
    private val i18n: I18n,
    private val exitTrigger: ExitTrigger,
    private val appRestartInhibitor: AppRestartInhibitor,
    private val osIntegrationManager: OSIntegrationManager
) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        // The host check runs first, so the path is only read for URIs that have a host.
        if (uri.host == "toolbox" && uri.path.startsWith("/internal/")) {
            return true
        }
        return false
    }

    override suspend fun handle(uri: URI) {
        when (uri.path.substring("/internal/".length)) {
            "enable" -> {
                // The settings are replaced by a copy with only the enabled flag changed, so the
                // other internal settings stay as they were.
                settingsManager.updateInternalSettings { it: InternalSettings ->
                    it.copy(enabled = true)
                }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
            }

            "disable" -> {
                settingsManager.updateInternalSettings { it: InternalSettings ->
                    it.copy(enabled = false)
                }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
            }
        }
    }
}
