package com.jetbrains.toolbox.agentNetworkApi.logs

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * The agent's log lines, in its structured format.
 */
@Rpc
interface LogService {
    fun getLogs(): Flow<String>
}
