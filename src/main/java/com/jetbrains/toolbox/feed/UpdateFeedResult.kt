package com.jetbrains.toolbox.feed

internal data class UpdateFeedResult(
  val success: Boolean,
  val parseResults: List<ParsedFeed>
)
