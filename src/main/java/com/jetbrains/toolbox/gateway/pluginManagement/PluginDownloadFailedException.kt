/*
 * Models a failed plugin download as a MarketplaceException, pairing a required technical message
 * from the caller with a fixed localized message.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception thrown when plugin download fails.
 */
internal class PluginDownloadFailedException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * This text stays the same for every failure, so any details live only in the message and the
     * cause.
     */
    override val localizableMessage: LocalizableString = trl("Failed to download plugin. Try again later.")
}
