package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Thrown when a requested plugin cannot be found in the marketplace.
 */
class PluginNotFoundException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * This text is constant. Nothing from the message or cause is included in it.
     */
    override val localizableMessage: LocalizableString = trl("The requested plugin could not be found in the marketplace")
}
