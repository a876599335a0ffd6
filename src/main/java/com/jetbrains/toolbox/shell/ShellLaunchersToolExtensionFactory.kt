/*
 * Contract for deriving a shell launcher extension from an available tool, or null when none
 * applies.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.AvailableTool

internal interface ShellLaunchersToolExtensionFactory {
  fun createFrom(availableTool: AvailableTool): ShellLauncherToolExtension?
}
