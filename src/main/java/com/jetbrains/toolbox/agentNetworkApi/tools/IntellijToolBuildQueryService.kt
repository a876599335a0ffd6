/*
 * Queries the agent for IDE builds that match a set of search rules, installed or available to
 * install, as full lists or as just the latest match, which is null when none matches.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntellijToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import kotlinx.rpc.annotations.Rpc

/**
 * Finds IDE builds on the agent's side that match search rules.
 */
@Rpc
interface IntellijToolBuildQueryService {
    suspend fun findInstalledTools(rules: Set<ToolSearchRuleDto>): List<IntellijToolBuildDto>

    suspend fun findAvailableTools(rules: Set<ToolSearchRuleDto>): List<IntellijToolBuildDto>

    suspend fun findLatestInstalledTool(rules: Set<ToolSearchRuleDto>): IntellijToolBuildDto?

    suspend fun findLatestAvailableTool(rules: Set<ToolSearchRuleDto>): IntellijToolBuildDto?
}
