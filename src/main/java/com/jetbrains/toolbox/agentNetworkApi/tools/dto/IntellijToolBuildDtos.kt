package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * An IDE build found by an [com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService] query.
 */
@Serializable
data class IntellijToolBuildDto(
    val type: ApplicationType,
    val productCode: String,
    val versionName: String,
    val buildNumber: BuildNumber
)

/**
 * A search rule: builds of [productCode], at least [minBuild] when it is given.
 */
@Serializable
data class ToolSearchRuleDto(val productCode: String, val minBuild: BuildNumber? = null)
