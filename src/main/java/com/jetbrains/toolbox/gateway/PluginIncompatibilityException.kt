package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Thrown when a plugin is incompatible with the current Toolbox App version.
 */
class PluginIncompatibilityException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * This wording is fixed. The message argument is stored separately and never appears in this
     * text.
     */
    override val localizableMessage: LocalizableString = trl("This plugin is not compatible with your current version of Toolbox App")
}
