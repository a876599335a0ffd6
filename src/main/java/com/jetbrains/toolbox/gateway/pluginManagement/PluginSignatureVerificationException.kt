/*
 * Models a failed plugin signature check as a MarketplaceException, with a required technical
 * message and an optional cause.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

/**
 * Exception thrown when plugin signature verification fails.
 */
internal class PluginSignatureVerificationException(message: String, cause: Throwable? = null) :
    MarketplaceException(message, cause) {
    /**
     * This user-facing text is fixed and does not depend on the message argument.
     */
    override val localizableMessage: LocalizableString = trl("Plugin verification failed. The plugin may be corrupted or tampered with.")
}
