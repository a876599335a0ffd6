package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.json.JsonElement
import org.tinylog.kotlin.Logger

/**
 * Configuration params that specify some host-related properties.
 */
class Capabilities(private val map: Map<String, Any>) {
    /**
     * Checks the given requirements against these capabilities.
     * @return a (possibly empty) list of issues that prevent using a build.
     */
    fun checkCompatibilityIssues(requirements: Map<String, JsonElement>): List<String> {
        // Builds a fresh Query over the same capabilities map for every check.
        return Query(map).evaluate(requirements)
    }
}

/**
 * A default capabilities map describing the host, with the keys:
 *     toolbox_version
 *     os
 *     os_kernel
 *     os_version_major
 *     os_version_minor
 *     os_version_micro
 *     os_version
 *     cpu_arch
 *     glibc
 */
val toolboxAppCapabilitiesTemplate: Map<String, Comparable<*>> by lazy {
    // Computed once on first access. Missing kernel version components become empty strings, so
    // all three keys are always present.
    mapOf(
        "toolbox_version" to Build.buildNumber,
        "os" to OS.type,
        "os_kernel" to OS.kernelName,
        "os_version_major" to (OS.kernelVersion.components.getOrNull(0) ?: ""),
        "os_version_minor" to (OS.kernelVersion.components.getOrNull(1) ?: ""),
        "os_version_micro" to (OS.kernelVersion.components.getOrNull(2) ?: ""),
        "os_version" to OS.kernelVersion,
        "cpu_arch" to OS.cpuArch,
        "glibc" to OS.glibcVersion,
    )
}

/**
 * Logs one info line per capability, in the map's iteration order.
 */
fun Map<String, Any>.dumpCapabilities() {
    forEach { (key, value) -> Logger.info("$key = $value") }
}
