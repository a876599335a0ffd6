/*
 * Pairs a parsed feed with a bounded history of feed descriptors. Once the buffer is full, add
 * drops the oldest entry before appending, and recreate returns a new holder with the given feed,
 * the same capacity and only the entries the predicate keeps.
 */
package com.jetbrains.toolbox.feed

import kotlin.collections.ArrayDeque

internal class FeedHolder(feed: ParsedFeedInternal, private val capacity: Int,  private val buffer: ArrayDeque<FeedDescriptor> = ArrayDeque(capacity)) {
    var feed: ParsedFeedInternal = feed
        private set

    fun add(element: FeedDescriptor) {
        if (buffer.size == capacity) {
            buffer.removeFirst()
        }
        buffer.addLast(element)
    }

    fun toList(): List<FeedDescriptor> = buffer.toList()

    fun recreate(feed: ParsedFeedInternal, predicate: (FeedDescriptor) -> Boolean): FeedHolder {
        return FeedHolder(
            feed,
            capacity,
            ArrayDeque(buffer.filter(predicate))
        )
    }
}
