/*
 * Describes one extra link in a product overview by its type, name and link string.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any of the three is missing.
 */
@Serializable
data class ProductOverviewAdditionalLink(
    @Serializable(with = FeedInterningStringSerializer::class)
    val type: String,
    @Serializable(with = FeedInterningStringSerializer::class)
    val name: String,
    @Serializable(with = FeedInterningStringSerializer::class)
    val link: String,
)
