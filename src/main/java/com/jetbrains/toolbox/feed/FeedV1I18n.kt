/*
 * A serializable string-to-string map read from the gettext_po_urls field.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedV1I18n(@SerialName("gettext_po_urls") val poUrls: Map<String, String>)
