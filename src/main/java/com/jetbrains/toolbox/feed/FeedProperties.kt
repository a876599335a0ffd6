/*
 * An inline wrapper that gives read-only key lookup over a string map; absent keys return null.
 */
package com.jetbrains.toolbox.feed

@JvmInline
value class FeedProperties(private val map: Map<String, String>) {
    operator fun get(key: String): String? = map[key]
}
