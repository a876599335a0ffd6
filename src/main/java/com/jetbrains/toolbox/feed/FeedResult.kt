/*
 * The possible outcomes of fetching a feed. Every case keeps the location it came from, and only
 * OK also carries the parsed feed.
 */
package com.jetbrains.toolbox.feed

internal sealed class FeedResult(val feedLocation: FeedLocation) {
  class Censored(feedLocation: FeedLocation) : FeedResult(feedLocation)
  class Forbidden(feedLocation: FeedLocation) : FeedResult(feedLocation)
  class OK(feedLocation: FeedLocation, val feed: ParsedFeedInternal) : FeedResult(feedLocation)
  class TimedOut(feedLocation: FeedLocation) : FeedResult(feedLocation)
  class NoContent(feedLocation: FeedLocation) : FeedResult(feedLocation)
  class Failed(feedLocation: FeedLocation) : FeedResult(feedLocation)
}
