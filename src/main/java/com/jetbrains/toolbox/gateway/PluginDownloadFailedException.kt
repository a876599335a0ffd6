/*
 * Wraps a failed download's technical message and optional cause in a MarketplaceException
 * subtype.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Thrown when the plugin download operation fails.
 */
class PluginDownloadFailedException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * Translatable text fixed for every instance, independent of the constructor's message and
     * cause.
     */
    override val localizableMessage: LocalizableString = trl("Failed to download plugin. Try again later.")
}
