/*
 * Builds typed marketplace failures from a detailed message and an optional cause, with one
 * function per kind of failure. Each function returns the base MarketplaceException type, so
 * callers never depend on the concrete subclass.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceException

object MarketplaceExceptionFactory {
    /**
     * The detailed message goes to the base exception, while the localized text shown for network
     * failures stays fixed.
     */
    fun createNetworkException(detailedMessage: String, cause: Throwable? = null): MarketplaceException = MarketplaceNetworkException(detailedMessage, cause)
    /**
     * Only this function has a default message, so createDownloadCancelledException() can be
     * called with no arguments.
     */
    fun createDownloadCancelledException(
        detailedMessage: String = "Plugin download was cancelled",
        cause: Throwable? = null
    ): MarketplaceException = PluginDownloadCanceledException(detailedMessage, cause)

    fun createDownloadFailedException(detailedMessage: String, cause: Throwable? = null): MarketplaceException = PluginDownloadFailedException(detailedMessage, cause)
    fun createSignatureException(detailedMessage: String, cause: Throwable? = null): MarketplaceException = PluginSignatureVerificationException(detailedMessage, cause)
    fun createIncompatibilityException(detailedMessage: String, cause: Throwable? = null): MarketplaceException = PluginIncompatibilityException(detailedMessage, cause)
    fun createPluginNotFoundException(detailedMessage: String, cause: Throwable? = null): MarketplaceException = PluginNotFoundException(detailedMessage, cause)
}
