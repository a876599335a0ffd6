@file:JvmName("CustomHeaderContributorKt")

package com.jetbrains.toolbox.network

/**
 * allHeadersFrom merges contributors, and on a clashing header name the lower source value wins.
 */
interface CustomHeaderContributor {
    /**
     * Get custom headers to be appended to requests made by Toolbox.
     */
    fun customHeaders(): Map<String, String>

    /**
     * Source Id of the contributor. Lower values win should the same header be resolved from multiple sources.
     */
    val source: CustomHeaderSource
}

fun allHeadersFrom(contributors: List<CustomHeaderContributor>): Map<String, String> {
    val headers = mutableMapOf<String, String>()
    // Sorting by descending source value applies lower values last, so their putAll overwrites.
    // For example, if sources 2 and 1 both set a header, the value from 1 remains.
    contributors.sortedByDescending { it.source.value }.forEach {
        headers.putAll(it.customHeaders())
    }
    return headers
}
