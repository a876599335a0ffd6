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
 * A rule that found builds must match: their product code, or one component of their build number.
 */
@Serializable
sealed class ToolSearchRuleDto {
    @Serializable
    data class ProductCode(val pattern: String) : ToolSearchRuleDto()

    @Serializable
    data class BuildNumberComponent(val pattern: String, val componentIndex: Int) : ToolSearchRuleDto()
}
