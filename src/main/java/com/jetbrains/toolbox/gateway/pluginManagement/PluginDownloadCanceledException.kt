/*
 * Models a cancelled plugin download as a MarketplaceException, where both the technical message
 * and the localized text default to the same phrase.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception thrown when plugin download is canceled.
 */
internal class PluginDownloadCanceledException(message: String = "Plugin download was cancelled", cause: Throwable? = null) :
    MarketplaceException(message, cause) {
    /**
     * This text is fixed whatever message is passed, since that argument only goes to the
     * MarketplaceException constructor.
     */
    override val localizableMessage: LocalizableString = trl("Plugin download was cancelled")
}
