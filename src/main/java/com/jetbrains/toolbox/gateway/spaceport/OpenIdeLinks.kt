/*
 * Serializable holder for a redirect URL, which may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class OpenIdeLinks(
    val redirectUrl: String?,
)
