/*
 * Describes CPU architecture and core count, RAM size when known, and an optional warning.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class CoreInfo(
    val cpuArch: String,
    val cpuCores: Int,
    val ramBytes: Long?,
    val lowResourceWarning: String?
)
