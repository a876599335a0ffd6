/*
 * Models the licensing block of a feed item for kotlinx.serialization, mapping snake_case keys to
 * properties and routing each string through FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only required lacks a default, so decoding fails when license_is_required is absent, while every
 * other field falls back to an empty string or list.
 */
@Serializable
data class RemoteFeedItemLicensing(
    @SerialName("license_is_required") val required: Boolean,
    @SerialName("sales_code") @Serializable(with = FeedInterningStringSerializer::class) val salesCode: String = "",
    @SerialName("is_part_of") @Serializable(with = FeedInterningStringSerializer::class) val isPartOf: String = "",
    // It could be that this information is not present in the feed
    @SerialName("sales_codes_editions") val editions: List<@Serializable(with = FeedInterningStringSerializer::class) String> = emptyList(),
    @SerialName("buy_url") @Serializable(with = FeedInterningStringSerializer::class) val buyUrl: String = "",
    @SerialName("major_release_date") @Serializable(with = FeedInterningStringSerializer::class) val releaseDate: String = "",
)
