/*
 * Groups the OS, CPU, storage and agent details shown for one environment; the optional connection
 * field is private.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class AboutEnvironmentState(
    val os: OsInfo,
    val core: CoreInfo,
    val storage: StorageInfo,
    val agent: AgentInfo,
    private val connection: EnvironmentConnectionInfo? = null,
)
