/*
 * Decoded status record in which only pid is required, so a report that leaves out any other field
 * still decodes with the defaults given here.
 */
package com.jetbrains.toolbox.intellij

import kotlinx.serialization.Serializable

/**
 * What a running IDE reports about itself on its built-in server.
 */
@Serializable
data class IntelliJStatusJson(
    val appMode: IntelliJAppMode = IntelliJAppMode.Default,
    val joinLink: String? = null,
    val isUserPresent: Boolean = false,
    val secondSinceLastUserActivity: Long = 0,
    val isBackgroundTaskRunning: Boolean = false,
    val isModalDialogOpen: Boolean = false,
    val isUiThreadResponsive: Boolean = true,
    val pid: Long,
    val openProjects: List<Project> = emptyList(),
) {
    /**
     * Decoded from its constant name, so a report must carry exactly Default or RemoteDev.
     */
    @Serializable
    enum class IntelliJAppMode { Default, RemoteDev }

    @Serializable
    data class Project(val name: String, val path: String? = null)
}
