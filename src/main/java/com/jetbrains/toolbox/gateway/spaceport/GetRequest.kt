/*
 * Builds a suspend request block for fetchData that does an asynchronous GET through the coroutine
 * context's session, passing the token's authorization header, a timeout of -1 and no progress
 * callback.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.auth.OAuthToken
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import kotlinx.coroutines.currentCoroutineContext

internal fun getRequest(): suspend (token: OAuthToken, resolvedUrl: String) -> Pair<DownloadResult, ByteArray> =
    { token, resolvedUrl ->
        currentCoroutineContext().session.getAsync(
            url = resolvedUrl,
            timeout = -1,
            progress = null,
            authorization = token.authorizationHeader
        )
    }
