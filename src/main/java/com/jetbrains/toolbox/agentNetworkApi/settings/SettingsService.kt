/*
 * Streams the agent's settings and a description of its machine, and offers one setter per field.
 * The proxy is set field by field, so a full proxy change takes several calls.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The agent's settings and the machine it runs on.
 */
@Rpc
interface SettingsService {
    fun settings(): Flow<SettingsDto>

    fun environmentDescription(): Flow<EnvironmentDescriptorDto>

    /**
     * A single current value, for callers that do not want to collect the stream.
     */
    suspend fun getMostRecentEnvironmentDescription(): EnvironmentDescriptorDto

    suspend fun getEnvironmentInfo(): EnvironmentDto

    suspend fun setUpdateAllAutomatically(value: Boolean)

    suspend fun setInstantRollback(value: Boolean)

    /**
     * Returns the install location that is in force afterwards.
     */
    suspend fun setInstallLocation(value: String): String

    /**
     * Null when no error is found; otherwise one of the DirectoryValidationErrorDto reasons.
     */
    suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto?

    suspend fun setAllowPatches(value: Boolean)

    /**
     * Takes a non-null level, though SettingsDto.loggingLevel can be null.
     */
    suspend fun setLoggingLevel(value: LoggingLevelDto)

    suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto)

    suspend fun setProxyType(value: ProxyDto.Type)

    suspend fun setProxyConfigurationUrl(value: String)

    suspend fun setProxyHost(value: String)

    suspend fun setProxyPort(value: Int)

    suspend fun setProxyUsername(value: String)

    /**
     * Takes null, unlike the other proxy setters, which take a plain String.
     */
    suspend fun setProxyPassword(value: String?)
}
