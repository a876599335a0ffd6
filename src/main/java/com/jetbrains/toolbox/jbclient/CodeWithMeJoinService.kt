package com.jetbrains.toolbox.jbclient

import java.net.URI

/**
 * Joins a collaborative-coding session: from a public join link, or by session id on an
 * organisation's server.
 */
interface CodeWithMeJoinService {
    suspend fun join(joinLink: URI)

    suspend fun joinCwme(baseUrl: String, authorization: String, sessionId: String)
}
