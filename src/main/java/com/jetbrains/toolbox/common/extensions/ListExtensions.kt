/*
 * Splits a list into its first element and a view of the rest, or null.
 */
package com.jetbrains.toolbox.common.extensions

fun <T> List<T>.headTail(): Pair<T, List<T>>? = this.firstOrNull()?.let { it to subList(1, size) }
