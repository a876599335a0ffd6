package com.jetbrains.toolbox.viewmodel

interface Rankable {
    /**
     * Ranks the item by how much it matches the given filter. A higher value means a better match; a value of 0 or
     * less means the item does not match.
     */
    fun rankByMatch(filter: String): Int
}

/**
 * If the filter is not empty, filter out all current items that do not match the given filter and sort them by how much
 * they match.
 */
fun <T : Rankable> List<T>.rankedByMatch(filter: String): List<T> {
    // An empty filter returns this same list, unfiltered and in its original order.
    if (filter.isEmpty()) return this

    // sortedByDescending is stable, so items with equal rank keep their list order.
    return this
        .map { it to it.rankByMatch(filter) }
        .filter { (_, rank) -> rank > 0 }
        .sortedByDescending { (_, rank) -> rank }
        .map { (item) -> item }
}
