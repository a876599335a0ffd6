/*
 * Holds the OAuth PKCE values and client parameters for one authorization attempt.
 */
package com.jetbrains.toolbox.tbe.test.access

internal data class AuthContext(
    val codeVerifier: String,
    val codeChallenge: String,
    val state: String,
    val clientId: String,
    val scope: List<String>
)
