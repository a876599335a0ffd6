package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.annotations.Rpc

/**
 * Tells the agent where a plugin's environment keeps tools, so that it scans those paths.
 */
@Rpc
interface PluginApiToolPathProviderService {
    suspend fun registerPathsToScan(paths: List<String>)
}
