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
