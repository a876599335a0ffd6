/*
 * Streams the agent's disk usage figures and offers clean-up calls for backups, the download cache
 * and leftover files, either for one leftover tool or for all at once.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The disk space that the agent's tools, downloads and backups take.
 */
@Rpc
interface DiskUsageService {
    fun diskUsage(): Flow<DiskUsageDto>

    suspend fun cleanBackups()

    suspend fun cleanDownloadCache()

    suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto)

    suspend fun cleanAllLeftoverDirectories()
}
