/*
 * Signals a network failure during plugin download, pairing a detailed diagnostic message with a
 * fixed localized text for display.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Thrown when network issues are encountered during plugin download.
 */
class MarketplaceNetworkException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * This localized text ignores the constructor message.
     */
    override val localizableMessage: LocalizableString = trl("Failed to download plugin due to network issues. Check your connection and try again.")
}
