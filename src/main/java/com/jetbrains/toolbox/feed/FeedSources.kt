/*
 * Two fixed source tags; isFromTbe checks equality against the TBE tag.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedSource

val FEED_NOT_FROM_TBE = FeedSource("feed-not-from-tbe")
val FEED_FROM_TBE = FeedSource("feed-from-tbe")

fun FeedSource.isFromTbe(): Boolean = this == FEED_FROM_TBE
