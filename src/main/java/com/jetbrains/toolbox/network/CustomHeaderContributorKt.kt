@file:JvmName("CustomHeaderContributorKt")

package com.jetbrains.toolbox.network

fun allHeadersFrom(contributors: List<CustomHeaderContributor>): Map<String, String> {
    val headers = mutableMapOf<String, String>()
    // Sorting by descending source value applies lower values last, so their putAll overwrites.
    // For example, if sources 2 and 1 both set a header, the value from 1 remains.
    contributors.sortedByDescending { it.source.value }.forEach {
        headers.putAll(it.customHeaders())
    }
    return headers
}
