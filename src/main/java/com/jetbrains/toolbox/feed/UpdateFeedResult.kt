/*
 * Reports whether a feed update succeeded, together with the parsed feeds it produced.
 */
package com.jetbrains.toolbox.feed

data class UpdateFeedResult(
  val success: Boolean,
  val parseResults: List<ParsedFeed>
)
