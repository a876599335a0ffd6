package com.jetbrains.toolbox.agentNetworkApi.projects

import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The projects on the agent's side.
 */
@Rpc
interface ProjectManipulationService {
    suspend fun getProjectsCount(): Long

    /**
     * The agent's projects with the installed tools that open them, as the app's remote project
     * source keeps them per environment (the ids of the environment are the app's to fill).
     */
    fun getProjects(): Flow<CachedEnvironmentDto>
}
