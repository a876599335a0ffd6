package com.jetbrains.toolbox.licensing

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Information about a single license.
 */
@Serializable
sealed interface LicenseInfo {
    /**
     * Type of the license
     */
    val type: LicenseType

    /**
     * Date until which the license is valid, or null if it never expires
     */
    val validUntil: Instant?

    /**
     * Whether this license is currently in an active state or not
     */
    val active: Boolean

    /**
     * List of products this licence grants access to
     */
    val products: List<ProductId>
}
