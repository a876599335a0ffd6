/*
 * Copies a leftover tool's id, display name and version, field by field, between the disk-usage
 * model and its network DTO.
 */
package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.diskUsage.LeftoverTool

internal fun LeftoverTool.toDto() = LeftoverToolDto(toolId, displayName, version)

internal fun LeftoverToolDto.toLeftoverTool() = LeftoverTool(toolId, displayName, version)
