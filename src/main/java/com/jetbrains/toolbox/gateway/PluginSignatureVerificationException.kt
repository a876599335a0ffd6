/*
 * Wraps a failed signature check's technical message and optional cause in a MarketplaceException
 * subtype.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Thrown when plugin signature verification fails.
 */
class PluginSignatureVerificationException(message: String, cause: Throwable? = null) : MarketplaceException(message, cause) {
    /**
     * Translatable text fixed for every instance, whatever message or cause the constructor
     * receives.
     */
    override val localizableMessage: LocalizableString = trl("Plugin verification failed. The plugin may be corrupted or tampered with.")
}
