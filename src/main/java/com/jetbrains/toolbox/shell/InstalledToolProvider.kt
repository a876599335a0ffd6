/*
 * Supplies the installed tools, each described as a ToolInfo.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ToolInfo

interface InstalledToolProvider {
    fun getInstalledTools(): Iterable<ToolInfo>
}
