/*
 * Compares a host's reported CPU cores, total memory and free disk space with minimum system
 * requirements and turns any shortfall into localized text. checkCoreInfo and checkStorageInfo
 * each return a short label or null, while checkAgainst runs all three checks and builds a
 * LowResourceWarning with a title and detail lines. An unknown memory total counts as enough, and
 * disk space matters only when no tools are installed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.plus
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trn

/**
 * Inserts a space before every dot, so "1.2.3" becomes "1 .2 .3".
 */
fun String.accessibleVersion() = this.replace(".", " .")

fun EnvironmentDto.SystemInfo.checkCoreInfo(requirements: SystemRequirements) : LocalizableString? {
    val enoughCpu = cpuCores >= requirements.cpuCores
    // A null memory total is treated as enough, so missing data never triggers a RAM warning.
    val enoughRam = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true

    return when {
        !enoughCpu && !enoughRam -> trl("Not enough CPUs and RAM")
        !enoughCpu -> trl("Not enough CPUs")
        !enoughRam -> trl("Not enough RAM")
        else -> null
    }
}

fun EnvironmentDto.SystemInfo.checkStorageInfo(hasInstalledTools: Boolean, requirements: SystemRequirements): LocalizableString? {
    val enoughFreeDiskSpace = freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes

    return when {
        // Disk shortage is reported only when no tools are installed; once tools exist, free space
        // is ignored.
        !hasInstalledTools && !enoughFreeDiskSpace -> trl("Not enough disk space")
        else -> null
    }
}

fun EnvironmentDto.SystemInfo.checkAgainst(hasInstalledTools: Boolean, requirements: SystemRequirements): LowResourceWarning? {
    val enoughCpu = cpuCores >= requirements.cpuCores
    val enoughRam = totalMemoryBytes?.let { it >= requirements.totalMemoryBytes } ?: true
    // With tools installed the check short-circuits, so disk space always counts as enough.
    val enoughFreeDiskSpace = hasInstalledTools || freeDiskSpaceBytes >= requirements.freeDiskSpaceBytes

    // Number of failed checks, from 0 to 3, which selects the branch below.
    val missingReqs = listOf(
        !enoughCpu,
        !enoughRam,
        !enoughFreeDiskSpace
    ).count { it }

    return when {
        // Two or more failures, such as low CPU plus low RAM, give one generic warning that lists
        // all three minimums, so the specific branches below handle exactly one failure.
        missingReqs > 1 -> LowResourceWarning(
            trl("Low resources on host"),
            listOf(
                trl("Minimum requirements:"),
                trl("• {{req}} vCPUs", "req" to requirements.cpuCores.toString()),
                trl("• {{req}} RAM", "req" to requirements.totalMemoryBytes.humanFileSize()),
                trl("• around {{req}} free disk space", "req" to requirements.freeDiskSpaceBytes.humanFileSize())
            )
        )

        // The detail joins two pluralized sentences: with 4 required and 2 on the host it reads
        // "At least 4 vCPUs are required. Only 2 are available on the host."
        !enoughCpu ->
            LowResourceWarning(
                trl("Not enough CPUs"),
                listOf(trn("At least {{count}} vCPU is required. ",
                    "At least {{count}} vCPUs are required. ", requirements.cpuCores.toInt(), "count" to requirements.cpuCores.toString()
                ) + trn("Only {{count}} is available on the host.", "Only {{count}} are available on the host.", cpuCores, "count" to cpuCores.toString()))
            )

        // This branch is reached only when totalMemoryBytes is non-null, so the 0L fallback is
        // never used; the host value is formatted with argument 2, unlike the requirement.
        !enoughRam ->
            LowResourceWarning(
                trl("Not enough RAM"),
                listOf(
                    trl("At least {{req}} RAM is required, but only {{provided}} is available on the host.",
                        "req" to requirements.totalMemoryBytes.humanFileSize(),
                        "provided" to (totalMemoryBytes ?: 0L).humanFileSize(2))
                )
            )

        !enoughFreeDiskSpace ->
            LowResourceWarning(
                trl("Not enough disk space"),
                listOf(
                    trl("At least {{req}} free disk space is required, but only {{provided}} is available on the host.",
                        "req" to requirements.freeDiskSpaceBytes.humanFileSize(),
                        "provided" to freeDiskSpaceBytes.humanFileSize(2))
                )
            )
        else -> null
    }
}
