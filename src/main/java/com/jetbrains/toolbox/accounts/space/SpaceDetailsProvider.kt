/*
 * Fetches the current user's profile and the organization's name and logo from a Space instance,
 * and sends the caller's authorization on each request. Both public calls decode JSON through
 * requestDetails. The organization call fetches the logo only when logoId is present and returns
 * it as a base64 data URL. Failures throw IllegalStateException.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import java.util.Base64
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {
	suspend fun provideProfileDetails(baseUrl: String, authorization: String): SpaceProfileDetails {
		// The backslash keeps $fields a literal query parameter instead of a Kotlin template, so
		// the response is limited to username and name.
		val profileUrl = "$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name"
		return requestDetails(url = profileUrl,
			deserializer = SpaceProfileDetails.serializer(),
			authorization = authorization)
	}

	/**
	 * Takes authorization before baseUrl, the reverse of provideProfileDetails, so positional
	 * callers must follow this order.
	 */
	suspend fun provideOrganizationDetails(authorization: String, baseUrl: String): OrganizationDetails {
		val organizationDetails = requestDetails(url = "$baseUrl/api/http/organization?\$fields=logoId,name",
			deserializer = SpaceOrganizationDetails.serializer(),
			authorization = authorization)

		val logoId = organizationDetails.logoId
		if (logoId == null) return OrganizationDetails(name = organizationDetails.name, logoIconContent = null)

		val logo = requestOrganizationLogo(baseUrl = baseUrl, logoId, authorization = authorization)

		return OrganizationDetails(name = organizationDetails.name, logoIconContent = logo)
	}

	private suspend fun <D> requestDetails(url: String, deserializer: DeserializationStrategy<D>, authorization: String): D {
		val (request, data) = currentCoroutineContext().session.getAsync(url, 5L * 1024 * 1024, null, authorization)
		// Any unsuccessful result throws before decoding, with the text chosen by retrieveMessage.
		if (!request.isSuccessful) throw IllegalStateException(
			"Failed to fetch user details by url: $url error: ${request.retrieveMessage()}"
		)
		return jsonx.decodeFromString(deserializer, data.decodeToString())
	}

	private suspend fun requestOrganizationLogo(baseUrl: String, logoId: String, authorization: String): DataUrl {
		val logoUrl = "$baseUrl/d/$logoId"
		val (request, logoBytes) = currentCoroutineContext().session.getAsync(logoUrl, 5L * 1024 * 1024, authorization = authorization)
		// Unlike requestDetails, this demands the Downloaded case specifically, because
		// contentType is read from it below.
		if (request !is DownloadResult.Downloaded) throw IllegalStateException(
			"Failed to fetch logo by url: $logoUrl error: ${request.retrieveMessage()}"
		)

		val isHtml = request.contentType?.contains("text/html") == true
		if (isHtml) throw IllegalStateException("Failed to fetch logo by url: $logoUrl, possibly is not authorized in space")

		val logoEncoded = Base64.getEncoder().encode(logoBytes)
		// Example: contentType image/png gives "data:image/png;base64,<encoded bytes>". A missing
		// type falls back to application/octet-stream.
		return DataUrl("data:${request.contentType ?: "application/octet-stream"};base64,${logoEncoded.decodeToString()}")
	}

	private fun DownloadResult.retrieveMessage() = when (this) {
		is DownloadResult.Failed -> error
		is DownloadResult.NotConnected -> error
		else -> this.toString()
	}
}
