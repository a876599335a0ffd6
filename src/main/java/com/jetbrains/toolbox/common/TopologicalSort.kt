/*
 * Orders items so each item's dependencies come first, by depth-first post-order. Items are marked
 * visited on entry, so a cycle ends the recursion instead of looping.
 */
package com.jetbrains.toolbox.common

fun <T> Iterable<T>.sortedTopologically(dependencies: T.() -> List<T>): List<T> {
    val visited = mutableSetOf<T>()
    val result = mutableListOf<T>()

    forEach {
        visit(visited, dependencies, result, it)
    }

    return result
}

private fun <T> visit(visited: MutableSet<T>, dependencies: T.() -> List<T>, result: MutableList<T>, item: T) {
    if (item in visited) return

    visited.add(item)

    dependencies(item).forEach { visit(visited, dependencies, result, it) }

    result.add(item)
}
