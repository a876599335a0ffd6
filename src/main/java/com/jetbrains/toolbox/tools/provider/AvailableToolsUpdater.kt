/*
 * Declares an update step that maps one set of tools with versions to another.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions

interface AvailableToolsUpdater {
    fun update(tools: Set<ToolWithVersions>): Set<ToolWithVersions>
}
