package com.jetbrains.toolbox.api.core.auth

/**
 * A token, given as the value of an Authorization header.
 */
interface OAuthToken {
    val authorizationHeader: String
}
