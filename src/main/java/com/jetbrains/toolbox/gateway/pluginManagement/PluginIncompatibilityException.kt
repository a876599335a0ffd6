package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception thrown when a plugin is not compatible with the current Toolbox App version.
 */
internal class PluginIncompatibilityException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * Every incompatibility gets this same wording; the constructor message is not part of the
     * localized text.
     */
    override val localizableMessage: LocalizableString = trl("This plugin is not compatible with your current version of Toolbox App")
}
