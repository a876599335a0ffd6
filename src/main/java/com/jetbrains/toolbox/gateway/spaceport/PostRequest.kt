/*
 * Builds a suspend request block for fetchData that POSTs the given JSON object through the
 * coroutine context's session, sending the token's authorization header as the Authorization
 * header.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.JsonObject

internal fun postRequest(body: JsonObject): suspend (token: OAuthToken, resolvedUrl: String) -> Pair<DownloadResult, ByteArray> =
    { token, resolvedUrl ->
        currentCoroutineContext().session.post(
            url = resolvedUrl,
            json = body,
            headers = mapOf("Authorization" to token.authorizationHeader)
        )
    }
