/*
 * Implements the Toolbox plugin auth contract for Spaceport accounts. It builds the OAuth
 * authorization-code configuration with PKCE (S256) for a login host, the refresh-token
 * configuration for an existing account, and JSON serialization of accounts. Once a token is
 * obtained, createAccount and updateAccount both fetch profile and organization details from the
 * instance and assemble an account from them. The token and refresh configurations both carry the
 * same Basic client credential header.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.accounts.RefreshConfigurationImpl
import com.jetbrains.toolbox.api.core.auth.AuthConfiguration
import com.jetbrains.toolbox.api.core.auth.ContentType
import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.api.core.auth.PluginAuthInterface
import com.jetbrains.toolbox.api.core.auth.RefreshConfiguration
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession

import java.util.Base64

internal class SpaceportPluginAuthInterface(private val downloadManager: DownloadManager) : PluginAuthInterface<SpaceportAccount, SpaceportLoginConfiguration> {

    /**
     * HTTP Basic header value: the client id and secret joined by a colon, then Base64-encoded. It
     * is computed once per instance and shared by the auth and refresh configurations.
     */
    private val appAuth = "Basic ${Base64.getEncoder().encode("${SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID}:${SpaceportAccountConstants.SPACEPORT_OAUTH_SECRET}".toByteArray()).decodeToString()}"

    override fun serialize(account: SpaceportAccount): String {
        return jsonx.encodeToString(SpaceportAccount.serializer(), account)
    }

    override fun deserialize(string: String): SpaceportAccount {
        return jsonx.decodeFromString(SpaceportAccount.serializer(), string)
    }

    override suspend fun createAccount(token: OAuthToken, config: AuthConfiguration): SpaceportAccount {
        return queryAccount(config.baseUrl, token)
    }

    override fun createRefreshConfig(account: SpaceportAccount): RefreshConfiguration {
        // Refresh posts form-encoded data to the account's own instance token endpoint, so it
        // needs only the stored account and not the original login configuration.
        return RefreshConfigurationImpl("${account.instanceUrl}/oauth/token",
            mapOf("grant_type" to "refresh_token", "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID),
            appAuth,
            ContentType.FORM_URL_ENCODED)
    }

    override fun createAuthConfig(loginConfiguration: SpaceportLoginConfiguration): AuthConfiguration {
        val instanceUrl = loginConfiguration.host
        val authParams = mapOf(
            "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID,
            "response_type" to "code",
            "scope" to "**",
            "access_type" to "offline")
        val tokenParams = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to SpaceportAccountConstants.SPACEPORT_OAUTH_CLIENT_ID)
        // Arguments are positional: the three strings after the token URL name the PKCE challenge
        // parameter, its method and the verifier parameter.
        return AuthConfiguration(authParams,
            tokenParams,
            instanceUrl,
            "$instanceUrl/oauth/auth",
            "$instanceUrl/oauth/token",
            "code_challenge",
            "S256",
            "code_verifier",
            appAuth)
    }

    override suspend fun updateAccount(token: OAuthToken, account: SpaceportAccount): SpaceportAccount {
        return queryAccount(account.instanceUrl, token)
    }

    /**
     * Both lookups run in one download session with the token's authorization header. If either
     * one throws, the exception propagates and no account is built.
     */
    private suspend fun queryAccount(instanceUrl: String, token: OAuthToken): SpaceportAccount = downloadManager.withSession {
        val authData = token.authorizationHeader
        val profile = SpaceportDetailsProvider.provideProfileDetails(instanceUrl, authData)
        val organizationDetails = SpaceportDetailsProvider.provideOrganizationDetails(instanceUrl, authData)

        // The account id joins username and instance URL, then lowercases them. For example,
        // "Alice" with "HostA" gives "alice-hosta", so the same username on two instances stays
        // distinct.
        return@withSession SpaceportAccount((profile.username + "-" + instanceUrl).lowercase(),
            profile.name.firstName,
            profile.name.lastName,
            profile.username,
            organizationDetails.name,
            organizationDetails.logoIconContent,
            instanceUrl)
    }
}
