/*
 * Callbacks reporting that a tool's shell launcher was created at, or removed from, a given path.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

interface ShellLaunchersStateListener {

  fun onShellLauncherCreated(currentToolInfo: ToolInfo, launcherLocation: Path)

  fun onShellLauncherRemoved(launcherLocation: Path)

}
