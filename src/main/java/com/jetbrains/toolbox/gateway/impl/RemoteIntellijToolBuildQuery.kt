/*
 * Answers tool-build lookups by handing them to a remote query service. Each method converts the
 * given search rules into DTOs, sends them as a set, and turns the returned build DTOs back into
 * descriptors. The private extension functions at the bottom do all conversion in both directions.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntellijToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolSearchRule
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor

/**
 * [IntellijToolBuildQuery] implemented via [IntellijToolBuildQueryService].
 */
class RemoteIntellijToolBuildQuery(
  private val intellijToolBuildQueryService: IntellijToolBuildQueryService,
) : IntellijToolBuildQuery {
  /**
   * Returns the descriptors in the order the service sends them, one per returned DTO.
   */
  override suspend fun findInstalledTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
    intellijToolBuildQueryService.findInstalledTools(rules.map { it.toDto() }.toSet())
      .map { dto -> dto.toUniversalIdeaToolBuildDescriptor() }

  override suspend fun findAvailableTools(rules: Set<ToolSearchRule>): List<UniversalIntellijToolBuildDescriptor> =
    intellijToolBuildQueryService.findAvailableTools(rules.map { it.toDto() }.toSet())
      .map { dto -> dto.toUniversalIdeaToolBuildDescriptor() }

  /**
   * This is not an override, so callers reach it only through this class type; a null reply stays
   * null and skips conversion.
   */
  suspend fun findLatestInstalledTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? =
    intellijToolBuildQueryService.findLatestInstalledTool(rules.map { it.toDto() }.toSet())?.toUniversalIdeaToolBuildDescriptor()

  override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRule>): UniversalIntellijToolBuildDescriptor? =
    intellijToolBuildQueryService.findLatestAvailableTool(rules.map { it.toDto() }.toSet())?.toUniversalIdeaToolBuildDescriptor()
}

/**
 * The when has no else branch, so every new rule subtype needs its own branch here.
 */
private fun ToolSearchRule.toDto(): ToolSearchRuleDto = when (this) {
  is ProductCodeRule -> ToolSearchRuleDto.ProductCode(pattern)
  is BuildNumberRule -> ToolSearchRuleDto.BuildNumberComponent(pattern, componentIndex)
}

/**
 * Passes four fields by position, so their order must match the descriptor's constructor.
 */
private fun IntellijToolBuildDto.toUniversalIdeaToolBuildDescriptor() =
  UniversalIntellijToolBuildDescriptor(type, productCode, versionName, buildNumber)
