/*
 * Two mutable flags, initially false, for success and error suppression.
 */
package com.jetbrains.toolbox.feed

internal data class FeedDownloadStatus(
    var successful: Boolean = false,

    var suppressError: Boolean = false,
)
