/*
 * Pairs a download session with a feed download status in one internal value.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadSession

internal data class Context(val session: DownloadSession, val status: FeedDownloadStatus)
