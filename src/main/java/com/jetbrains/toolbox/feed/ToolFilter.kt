package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Collection of build filters, keyed by application type.
 */
@JvmInline
@Serializable
value class ToolFilter(private val toolFilters: Map<ApplicationType, BuildFilter>) {
    /**
     * Indicates whether the filter is empty, i.e. no application type has a build filter.
     */
    val isEmpty get() = toolFilters.isEmpty()

    /**
     * Checks if the given build of the given application matches its build filter.
     * Returns false if there is no filter for the application.
     */
    fun matches(applicationType: ApplicationType, build: BuildNumber): Boolean {
        val buildFilter = toolFilters[applicationType]
        // A missing entry rejects every build, so an empty ToolFilter never matches; use isEmpty
        // to tell "no filters" from "filtered out".
        return buildFilter?.matches(build) ?: false
    }
}
