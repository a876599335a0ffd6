/*
 * Groups the settings for one authorization flow: URLs, extra request parameters, the landing
 * action and the token request's content type.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.api.core.auth.ContentType

/**
 * Only the two parameter maps, authUrl, tokenUrl and baseUrl lack defaults, so callers must always
 * supply them; the challenge defaults use PKCE parameter names.
 */
data class AuthConfiguration(
    val authParams: Map<String, String>,
    val tokenParams: Map<String, String>,
    val authUrl: String,
    val redirectUrl: String? = null,
    val tokenUrl: String,
    // completely manual flow - user needs to copy/paste the auth code themselves
    val manual: Boolean = false,
    val landingAction: AuthLandingAction = AuthLandingAction.SHOW_SNACKBAR,
    val baseUrl: String,
    val authHeader: String? = null,
    val codeChallengeParamName : String = "code_challenge",
    val codeChallengeMethod : String? = "S256",
    val verifierParamName : String = "code_verifier",
    val contentType : ContentType = ContentType.FORM_URL_ENCODED,
    val requestId: String? = null
)
