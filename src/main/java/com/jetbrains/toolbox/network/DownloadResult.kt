/*
 * Models the outcome of one HTTP download as a closed set of cases. Each case reports through
 * isSuccessful whether it counts as success, and callers match on the subtype to read response
 * metadata or error details.
 */
package com.jetbrains.toolbox.network

sealed class DownloadResult {
    abstract val isSuccessful: Boolean

    /**
     * Counts as success even though no body is carried, so a caller that checks only isSuccessful
     * must still handle having no new content.
     */
    data object NotModified : DownloadResult() {
        override val isSuccessful: Boolean = true
    }

    data class Downloaded(
        val supportRanges: Boolean?,
        val lastModified: String?,
        val eTag: String?,
        val contentRange: String?,
        val contentType: String?,
        val downloadedSize: Long,
    ) : DownloadResult() {
        override val isSuccessful: Boolean = true
    }

    /**
     * Internet is not connected
     */
    data class NotConnected(val error: String) : DownloadResult() {
        override val isSuccessful: Boolean = false
    }

    /**
     * Something went completely wrong
     */
    data class Failed(
        val error: String,
        val code: Int? = null,
        val hasHeaders: Boolean = false,
        val lastModified: String? = null,
        val eTag: String? = null
    ) : DownloadResult() {
        override val isSuccessful: Boolean = false
    }

    data object Cancelled : DownloadResult() {
        override val isSuccessful: Boolean = false
    }
}
