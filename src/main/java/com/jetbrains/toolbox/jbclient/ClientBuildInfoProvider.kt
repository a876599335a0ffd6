package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * Finds the client build that belongs to a build of an IDE.
 */
interface ClientBuildInfoProvider {
    /**
     * The client build for [version], or null when the feeds have none.
     */
    suspend fun getBuild(version: ToolCounterpart): ToolBuild?
}
