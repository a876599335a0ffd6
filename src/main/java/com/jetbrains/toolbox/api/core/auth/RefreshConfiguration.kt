package com.jetbrains.toolbox.api.core.auth

/**
 * How a token of an account is refreshed.
 */
interface RefreshConfiguration {
    val refreshUrl: String

    val parameters: Map<String, String>

    val authorization: String?

    val contentType: ContentType
}
