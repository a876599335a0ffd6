/*
 * Serializable record pairing an upload URL and header name/value pairs with a report ID.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class ReportInit(
    val uploadUrl: String,
    val headers: List<Pair<String, String>>,
    val reportId: String
)
