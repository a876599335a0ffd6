package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * A tuple of channel and installed tool.
 */
@Serializable
data class ToolInstance(
    val channel: Channel,
    val tool: InstalledTool,
) {
    /**
     * Not a constructor property, so it is not part of the serialized form.
     */
    object Factory
}
