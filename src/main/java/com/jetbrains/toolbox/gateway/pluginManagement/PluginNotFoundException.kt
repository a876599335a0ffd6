package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception thrown when a plugin is not found in the marketplace.
 */
internal class PluginNotFoundException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * The localized text names no plugin; only the plain message can say which one was missing.
     */
    override val localizableMessage: LocalizableString = trl("The requested plugin could not be found in the marketplace")
}
