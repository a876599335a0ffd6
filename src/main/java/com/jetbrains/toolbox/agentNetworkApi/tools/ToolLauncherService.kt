package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.annotations.Rpc

/**
 * Starts tools on the agent's side.
 */
@Rpc
interface ToolLauncherService {
    /**
     * Starts an IDE backend and returns once it reports its status.
     */
    suspend fun launchTool(info: ToolAndProjectInfo): BackendLaunchResultDto

    suspend fun launchFleet(info: ToolAndProjectInfo): FleetLaunchResult
}
