/*
 * Builds test tags per tool, e.g. toolName "Foo" gives "installedTool_Foo".
 */
package com.jetbrains.toolbox.ui.components.tools

object ToolsListTestTags {
    fun installedToolTestTag(toolName: String) = "installedTool_$toolName"
}
