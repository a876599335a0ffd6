/*
 * Resolves a path against the account's instance, runs a request block with a token from
 * withToken, and passes failed or unconnected results to errorResult before returning the response
 * bytes. The address is a plain concatenation of instanceUrl and url, with no separator added.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import com.jetbrains.toolbox.network.DownloadResult

internal suspend fun SpaceportActions.fetchData(account: SpaceportAccount, url: String, block: suspend (token: OAuthToken, resolvedUrl: String) -> Pair<DownloadResult, ByteArray>): ByteArray {
    val resolvedUrl = account.instanceUrl + url
    logger.debug("Fetching data by url: $resolvedUrl")

    var (result, byteArray) = withToken(account, false) { token ->
        block(token, resolvedUrl)
    }

    // An unauthorized response is retried once with a refreshed token
    if (result is DownloadResult.Failed && result.code == 401) {
        logger.debug("Failed to fetch data by url: $resolvedUrl - response status ${result.code} - ${result.error}, trying to refresh token and retry")
        // The retry result replaces the first one, so a second 401 is not retried again and falls
        // through to the Failed check below.
        val pair = withToken(account, true) { newToken ->
            block(newToken, resolvedUrl)
        }
        result = pair.first
        byteArray = pair.second
    }

    if (result is DownloadResult.Failed) {
        errorResult("Failed to fetch data by url - $resolvedUrl, response status ${result.code} - ${result.error}")
    } else if (result is DownloadResult.NotConnected) {
        errorResult("Could not connect to $resolvedUrl, ${result.error}")
    }
    return byteArray
}
