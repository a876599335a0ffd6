package com.jetbrains.toolbox.agentNetworkApi.projects

import kotlinx.rpc.annotations.Rpc

/**
 * The projects on the agent's side.
 */
@Rpc
interface ProjectManipulationService {
    suspend fun getProjectsCount(): Long
}
