package com.jetbrains.toolbox.api.core.auth

/**
 * The OAuth settings a plugin gives for a sign-in; the app adds its own redirect URL.
 */
data class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val baseUrl: String,
    val authUrl: String,
    val tokenUrl: String,
    val codeChallengeParamName: String = "code_challenge",
    val codeChallengeMethod: String? = "S256",
    val verifierParamName: String = "code_verifier",
    val authorization: String? = null
)
