/*
 * Holds a product's HTML description and its additional links as decoded from the feed.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode as an empty string or an empty list.
 */
@Serializable
data class ProductOverview(
    @SerialName("html_description")
    @Serializable(with = FeedInterningStringSerializer::class)
    val htmlDescription: String = "",
    @SerialName("additional_links")
    val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)
