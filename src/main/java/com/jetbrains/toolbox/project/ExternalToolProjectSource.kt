/*
 * Describes a project source found through an external tool, serialized under the "external-tool"
 * type name with its last interaction time and the tool.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("external-tool")
data class ExternalToolProjectSource(override val lastInteraction: Instant, val externalTool: Tool) : ToolProjectSource {
    enum class Tool {
        VISUAL_STUDIO
    }
}
