/*
 * Wraps a string id in its own type, stored unboxed where possible.
 */
package com.jetbrains.toolbox

@JvmInline
value class FeedSource(private val id: String)
