/*
 * Where an agent build comes from: a local snapshot path or a downloadable URI.
 */
package com.jetbrains.toolbox.gateway

import java.net.URI
import okio.Path

sealed interface ToolboxAgentSource {
    data class LocalSnapshot(val path: Path) : ToolboxAgentSource

    data class Downloadable(val uri: URI) : ToolboxAgentSource
}
