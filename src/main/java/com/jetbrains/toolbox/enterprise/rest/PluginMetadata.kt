/*
 * Models plugin lookup results as serializable variants picked by each SerialName discriminator
 * value: a redirect URL, a file with length and checksum, not found, or unknown.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class PluginMetadata {
    @Serializable
    @SerialName("redirect")
    data class RedirectPluginMetadata(
        val url: String
    ) : PluginMetadata()

    /**
     * The JSON field named checksum is read into and written from eTag.
     */
    @Serializable
    @SerialName("tbe")
    data class TbePluginMetadata(
        val length: Long,

        @SerialName("checksum")
        val eTag: String
    ) : PluginMetadata()

    @Serializable
    @SerialName("not-found")
    data object NotFoundPluginMetadata : PluginMetadata()

    @Serializable
    @SerialName("unknown")
    data object UnknownMetadata : PluginMetadata()
}
