/*
 * Builds a settings request from host OS, kernel, CPU architecture, build number, tools and batch
 * flag.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS

fun enterpriseSettingsRequest(
    tools: List<AppTypeAndBuild> = emptyList(),
    batch: Boolean = false,
): EnterpriseSettingsRequest {
    // Arguments are positional, so their order must match the constructor's; enum names are
    // lowercased.
    return EnterpriseSettingsRequest(
        OS.type.name.lowercase(),
        OS.fullKernelVersion,
        OS.cpuArch.name.lowercase(),
        Build.buildNumber,
        tools,
        batch
    )
}
