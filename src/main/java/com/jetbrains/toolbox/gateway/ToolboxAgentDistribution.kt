/*
 * Result of an agent lookup: Available carries source, SHA-256, build and start arguments, and
 * Unavailable only the build.
 */
package com.jetbrains.toolbox.gateway

sealed interface ToolboxAgentDistribution {
    data class Available(val source: ToolboxAgentSource, val sha256: String, val build: String, val startArguments: List<String>) : ToolboxAgentDistribution

    data class Unavailable(val build: String) : ToolboxAgentDistribution
}
