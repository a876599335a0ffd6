/*
 * Models a tool's remote-development status as a sealed type, so a `when` over it can be
 * exhaustive; the nested IntelliJ variant adds process, join-link and controller-activity details.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

sealed interface ToolRemoteDevStatus {
    val applicationType: ApplicationType
    val buildNumber: BuildNumber

    /**
     * As a data class, its equality and copy cover all seven fields.
     */
    data class IntelliJ(
        val pid: Long,
        val joinLink: String,
        val isControllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean,
        override val applicationType: ApplicationType,
        override val buildNumber: BuildNumber,
    ) : ToolRemoteDevStatus
}
