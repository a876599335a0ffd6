/*
 * Holds an HTML agreement text and a required flag, read from the full_html and is_required
 * serialized fields.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only fullHtml uses FeedInterningStringSerializer; the Boolean uses the default serializer.
 */
@Serializable
data class LicenseAgreement(
    @Serializable(with = FeedInterningStringSerializer::class)
    @SerialName("full_html")
    val fullHtml: String,

    @SerialName("is_required")
    val required: Boolean
)
