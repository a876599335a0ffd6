/*
 * Resolves the agent distribution for a given OS type and CPU architecture, suspending, so callers
 * need a coroutine.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.platform.CpuArch

interface ToolboxAgentDistributionProvider {
    suspend fun get(os: OS.Type, cpuArch: CpuArch): ToolboxAgentDistribution
}
