package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the status flows exactly as given; this class only adds launching, which goes through
 * the launcher with the wrapped devcontainer.
 */
class DevcontainerProjectImpl(
    override val id: String,
    override val name: String,
    details: StateFlow<DevcontainerProject.Details>,
    containerStatus: StateFlow<DevcontainerProject.ContainerStatus>,
    toolboxAgentStatus: StateFlow<DevcontainerProject.ToolboxAgentStatus>,
    private val devcontainer: Devcontainer,
    private val devcontainerLauncher: DevcontainerLauncher
) : DevcontainerProject {

    override val details: StateFlow<DevcontainerProject.Details> = details
    override val containerStatus: StateFlow<DevcontainerProject.ContainerStatus> = containerStatus
    override val toolboxAgentStatus: StateFlow<DevcontainerProject.ToolboxAgentStatus> = toolboxAgentStatus

    override suspend fun launch() {
        devcontainerLauncher.launch(devcontainer)
    }
}
