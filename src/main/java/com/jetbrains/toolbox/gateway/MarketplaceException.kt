/*
 * Base for Marketplace errors that carry a localizable message alongside the plain exception
 * message.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString

abstract class MarketplaceException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    abstract val localizableMessage: LocalizableString
}
