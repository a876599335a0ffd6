/*
 * Wraps a plain authorization header string as the plugin API's OAuthToken.
 */
package com.jetbrains.toolbox.gateway.auth

import com.jetbrains.toolbox.api.core.auth.OAuthToken

@JvmInline
value class PluginTokenWrapper(override val authorizationHeader: String) : OAuthToken
