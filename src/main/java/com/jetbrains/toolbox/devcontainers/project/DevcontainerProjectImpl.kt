/*
 * Wraps one dev container as a project entry. createDevcontainerProject turns the container's
 * parsed config, inspect results and agent state into three read-only project flows. It hands
 * those flows, with the container, to DevcontainerProjectImpl. The impl only exposes the flows it
 * was given and forwards launch to the launcher, so it keeps no state and computes nothing itself.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds ready-made flows: id and name are fixed at construction and do not follow later changes to
 * the container.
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

    /**
     * Launches the wrapped container itself, not this project object, so the launcher sees the
     * same Devcontainer the flows were derived from.
     */
    override suspend fun launch() {
        devcontainerLauncher.launch(devcontainer)
    }
}

/**
 * A project entry for a dev container: its details follow the container's parsed config, its
 * status the container's inspect record, and its agent status the agent launched for it.
 */
internal fun createDevcontainerProject(
    devcontainer: Devcontainer,
    devcontainerLauncher: DevcontainerLauncher,
    devcontainerToolboxAgents: DevcontainerToolboxAgents,
): DevcontainerProject {
    // A Success config with connectionParams becomes Retrieved; a Success without them falls to
    // Unavailable, and so does every other non-Initial result through the else branch. For
    // example, a parse error or a failed inspection both yield Unavailable.
    val details = devcontainer.config.mapState { config ->
        when (config) {
            is ConfigParseResult.Success -> config.content.connectionParams?.let {
                DevcontainerProject.Details.Retrieved(it.projectPath, it.productCode, it.buildNumber)
            } ?: DevcontainerProject.Details.Unavailable
            // Initial means no config has been produced yet, so the project shows Unknown rather
            // than Unavailable, keeping "not yet known" apart from "known to be missing".
            ConfigParseResult.Initial -> DevcontainerProject.Details.Unknown
            else -> DevcontainerProject.Details.Unavailable
        }
    }
    // A successful inspect maps to Running or Stopped from the container's running flag, and a
    // failed one to Unavailable. The when has no else, so a new InspectContainerResult subtype
    // will not compile until it is handled here.
    val containerStatus = devcontainer.inspectInfo.mapState { inspect ->
        when (inspect) {
            is InspectContainerResult.Success ->
                if (inspect.content.state.isRunning) DevcontainerProject.ContainerStatus.Running else DevcontainerProject.ContainerStatus.Stopped
            InspectContainerResult.Initial -> DevcontainerProject.ContainerStatus.Initial
            is InspectContainerResult.Failed -> DevcontainerProject.ContainerStatus.Unavailable
        }
    }
    // One-to-one mapping of agent states; any data carried by Deploying or Running is dropped and
    // only the kind of state is kept.
    val agentStatus = devcontainerToolboxAgents.getToolboxAgentState(devcontainer).mapState { state ->
        when (state) {
            DevcontainerToolboxAgents.State.Initial -> DevcontainerProject.ToolboxAgentStatus.Initial
            is DevcontainerToolboxAgents.State.Deploying -> DevcontainerProject.ToolboxAgentStatus.Deploying
            is DevcontainerToolboxAgents.State.Running -> DevcontainerProject.ToolboxAgentStatus.Running
            DevcontainerToolboxAgents.State.Stopped -> DevcontainerProject.ToolboxAgentStatus.Stopped
        }
    }
    return DevcontainerProjectImpl(
        devcontainer.id, devcontainer.presentableName, details, containerStatus, agentStatus, devcontainer, devcontainerLauncher
    )
}
