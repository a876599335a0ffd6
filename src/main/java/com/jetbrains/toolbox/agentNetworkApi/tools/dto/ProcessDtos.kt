/*
 * Describes tool processes on the agent's side and what IDE backends report about themselves. A
 * process's life is modelled by the sealed ToolProcessStateDto; states that have a running process
 * carry its pid and, for IDE backends, a remote-development status with a join link. The other
 * types model a backend's launch report, a Fleet workspace status and an IntelliJ status JSON.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable

/**
 * A tool process on the agent's side.
 */
@Serializable
data class ToolProcessIdDto(val id: String)

/**
 * A when over these states must cover all six subclasses; NoProcessDto and TerminatedDto carry no
 * pid, and the other four do.
 */
@Serializable
sealed class ToolProcessStateDto {
    @Serializable
    data object NoProcessDto : ToolProcessStateDto()

    @Serializable
    data class ProcExistsDto(val pid: Pid, val channelId: RemoteChannelId?, val remoteDevStatus: ToolRemoteDevStatusDto?) : ToolProcessStateDto()

    /**
     * [projects] are the ids of the projects the tool has open.
     */
    @Serializable
    data class ToolActiveDto(
        val pid: Pid,
        val channelId: RemoteChannelId?,
        val projects: List<String>,
        val remoteDevStatus: ToolRemoteDevStatusDto?
    ) : ToolProcessStateDto()

    /**
     * Has the same fields as ToolActiveDto, so only the subclass tells the two apart.
     */
    @Serializable
    data class ToolErrorDto(
        val pid: Pid,
        val channelId: RemoteChannelId?,
        val projects: List<String>,
        val remoteDevStatus: ToolRemoteDevStatusDto?
    ) : ToolProcessStateDto()

    @Serializable
    data object TerminatedDto : ToolProcessStateDto()

    @Serializable
    data class ExitingDto(val pid: Pid, val forced: Boolean, val channelId: RemoteChannelId?) : ToolProcessStateDto()
}

/**
 * Sealed, with a single subclass, IntelliJRemoteDevStatusDto.
 */
@Serializable
sealed class ToolRemoteDevStatusDto {
    /**
     * An IDE backend that a client can join through [joinLink].
     */
    @Serializable
    data class IntelliJRemoteDevStatusDto(
        val pid: Long,
        val joinLink: String,
        val isControllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean,
        val applicationType: String,
        val buildNumber: String
    ) : ToolRemoteDevStatusDto()
}

/**
 * What an IDE backend reports about itself when it starts.
 */
@Serializable
data class UnattendedHostStatusDto(
    val appPid: Long,
    val appVersion: String,
    val runtimeVersion: String,
    val unattendedMode: Boolean,
    val backendUnresponsive: Boolean,
    val modalDialogIsOpened: Boolean,
    val idePath: String,
    val joinLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
    val projects: List<ProjectDto>? = null
) {
    @Serializable
    data class ProjectDto(
        val controllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean
    )
}

/**
 * workspaceId, link and error are each nullable, while the users list is not.
 */
@Serializable
data class FleetStatusDto(val workspaceId: String?, val link: String?, val error: String?, val users: List<UserInfoDto>) {
    @Serializable
    data class UserInfoDto(val name: String, val firstSeenUTC: Long, val lastSeenUTC: Long, val gone: Boolean)
}

@Serializable
enum class IntelliJAppModeDto {
    Default,
    RemoteDev
}

@Serializable
data class IntelliJStatusProjectDto(val name: String, val path: String?)

/**
 * appMode tells a plain IDE from a remote-development one; an open project's path may be null.
 */
@Serializable
data class IntelliJStatusJsonDto(
    val appMode: IntelliJAppModeDto,
    val joinLink: String?,
    val isUserPresent: Boolean,
    val secondSinceLastUserActivity: Long,
    val isBackgroundTaskRunning: Boolean,
    val isModalDialogOpen: Boolean,
    val isUiThreadResponsive: Boolean,
    val pid: Long,
    val openProjects: List<IntelliJStatusProjectDto>
)
