/*
 * Builds a suspend request block that sends a DELETE with the given query parameters and the
 * token's Authorization header, matching the block shape fetchData expects.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.currentCoroutineContext

internal fun deleteRequest(query: Map<String, String>): suspend (token: OAuthToken, resolvedUrl: String) -> Pair<DownloadResult, ByteArray> =
    { token, resolvedUrl ->
        currentCoroutineContext().session.delete(resolvedUrl, query, mapOf("Authorization" to token.authorizationHeader))
    }
