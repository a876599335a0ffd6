/*
 * Fetches the signed-in user's profile and the organization, including its logo, through the
 * coroutine context's network session. Both public calls go through requestDetails, which throws
 * IllegalStateException when the result is unsuccessful and otherwise decodes the JSON reply.
 * Organization lookup then makes a second request for the logo, embedding it as a base64 data URL.
 * Callers must run inside a coroutine whose context supplies a session.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import java.util.Base64
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.DeserializationStrategy

/**
 * Provides details about profile and organization.
 */
object SpaceportDetailsProvider {

    suspend fun provideProfileDetails(baseUrl: String, authorization: String): SpaceportProfileDetails {
        // The escaped dollar keeps the literal $fields query parameter instead of a string
        // template.
        return requestDetails("$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name", SpaceportProfileDetails.serializer(), authorization)
    }

    suspend fun provideOrganizationDetails(baseUrl: String, authorization: String): OrganizationDetails {
        val details = requestDetails("$baseUrl/api/http/organization?\$fields=logoId,name", SpaceportOrganizationDetails.serializer(), authorization)
        // A null logoId skips the logo request entirely and returns the organization with a null
        // logo.
        val logoId = details.logoId ?: return OrganizationDetails(details.name, null)

        val logo = requestOrganizationLogo(baseUrl, logoId, authorization)
        return OrganizationDetails(details.name, logo)
    }

    private suspend fun <D> requestDetails(
        url: String,
        deserializer: DeserializationStrategy<D>,
        authorization: String
    ): D {
        val (result, data) = coroutineContext.session.getAsync(
            url = url,
            timeout = 5L * 1024 * 1024,
            authorization = authorization,
        )

        if (!result.isSuccessful) {
            error("Failed to fetch user details by url: $url error: ${result.retrieveMessage()}")
        }

        // The response bytes are decoded as UTF-8 text before JSON parsing, so a malformed body
        // throws from the decoder.
        return jsonx.decodeFromString(deserializer, data.decodeToString())
    }

    private suspend fun requestOrganizationLogo(baseUrl: String, logoId: String, authorization: String): DataUrl {
        val url = "$baseUrl/d/$logoId"
        val (result, data) = coroutineContext.session.getAsync(
            url = url,
            timeout = 5L * 1024 * 1024,
            authorization = authorization,
        )

        // Only a Downloaded result exposes contentType; any other variant aborts here.
        if (result !is DownloadResult.Downloaded) {
            error("Failed to fetch logo by url: $url error: ${result.retrieveMessage()}")
        }

        val contentType = result.contentType
        // An HTML reply is treated as a login page rather than an image; a missing content type is
        // accepted.
        if (contentType != null && contentType.contains("text/html")) {
            error("Failed to fetch logo by url: $url, possibly is not authorized in CodeCanvas")
        }

        val encodedLogo = Base64.getEncoder().encode(data)
        // For example, bytes 01 02 03 with type image/png give data:image/png;base64,AQID.
        return DataUrl("data:${contentType ?: "application/octet-stream"};base64,${encodedLogo.decodeToString()}")
    }

    /**
     * Failed and NotConnected supply their own error text; any other variant falls back to
     * toString.
     */
    private fun DownloadResult.retrieveMessage(): String {
        return when (this) {
            is DownloadResult.Failed -> this.error
            is DownloadResult.NotConnected -> this.error
            else -> this.toString()
        }
    }
}
