// Stand-in for the outside session-sharing lobby model (no registry serves it): the answer of a
// session server to a prejoin request, and the JSON format it is read with.
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The one-time token that lets a client into a session.
 */
@Serializable
@JvmInline
value class JoinToken(val value: String)

/**
 * What a client needs to join a session: the client build to run, the link to join and, for
 * sessions that require one, the token.
 */
@Serializable
data class SessionPrejoinResponse(
    val ijClientBuildNumber: String,
    val joinLink: String,
    val joinToken: JoinToken? = null,
)

/**
 * Fields that this model does not name are skipped, so newer servers can still be read.
 */
val lobbyModelClientJsonFormat: Json = Json { ignoreUnknownKeys = true }
