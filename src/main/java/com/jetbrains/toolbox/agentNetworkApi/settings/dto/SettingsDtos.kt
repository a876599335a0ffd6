/*
 * Serializable data that the settings and disk usage services send and receive: the settings
 * snapshot with its proxy and logging choices, validation errors for an install location, the
 * machine description and disk usage figures. The settings service's setters take these enums and
 * the proxy type one field at a time.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.Serializable

/**
 * The agent's settings, as its settings pages show them.
 */
@Serializable
data class SettingsDto(
    val updateToolsAutomatically: LockableValueDto<Boolean>,
    val instantRollback: Boolean,
    val installLocation: String,
    val defaultInstallLocation: String,
    val allowPatches: Boolean,
    val loggingLevel: LoggingLevelDto?,
    val httpLoggingVerbosity: HttpLoggingVerbosityDto,
    val proxy: ProxyDto
)

/**
 * A setting and whether the organisation has locked it.
 */
@Serializable
data class LockableValueDto<T>(val value: T, val isLocked: Boolean)

/**
 * Carries no password; the password goes only through the settings service's setProxyPassword.
 */
@Serializable
data class ProxyDto(
    val type: Type,
    val configurationUrl: String,
    val host: String,
    val port: Int,
    val username: String
) {
    @Serializable
    enum class Type {
        Disabled,
        System,
        Automatic,
        HTTP,
        SOCKS
    }
}

/**
 * Off is one of the choices, and SettingsDto.loggingLevel is also nullable on top of it.
 */
@Serializable
enum class LoggingLevelDto {
    Trace,
    Debug,
    Info,
    Warn,
    Error,
    Off
}

@Serializable
enum class HttpLoggingVerbosityDto {
    None,
    Basic,
    Headers
}

@Serializable
enum class DirectoryValidationErrorDto {
    NotDirectory,
    NotExists,
    NotWritable
}

/**
 * The machine the agent runs on.
 */
@Serializable
data class EnvironmentDto(val os: Os, val systemInfo: SystemInfo, val agent: Agent) {
    @Serializable
    data class Os(val type: OS.Type, val presentableName: String)

    /**
     * totalMemoryBytes can be null, while both disk figures cannot.
     */
    @Serializable
    data class SystemInfo(
        val cpuArch: String,
        val cpuCores: Int,
        val totalMemoryBytes: Long?,
        val freeDiskSpaceBytes: Long,
        val totalDiskSpaceBytes: Long
    )

    @Serializable
    data class Agent(val buildNumber: String)
}

/**
 * The two Boolean flags tell whether a clean-up is under way; leftovers falls back to an empty
 * list when the serialized input leaves it out.
 */
@Serializable
data class DiskUsageDto(
    val cleaningDownloadCache: Boolean,
    val removingPreviousVersions: Boolean,
    val hasLeftovers: Boolean,
    val leftoversSize: Long,
    val downloadCacheSize: Long,
    val backupsSize: Long,
    val leftovers: List<LeftoverToolDto> = emptyList()
)

/**
 * Files of a tool that is no longer installed.
 */
@Serializable
data class LeftoverToolDto(
    val toolId: com.jetbrains.toolbox.feed.ApplicationType,
    val displayName: String,
    val version: String
)
