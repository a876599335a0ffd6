package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.InstalledTool

/**
 * The first [ShellLauncherToolExtension] among the extensions of an installed tool,
 * or `null` if the tool has none.
 */
val InstalledTool.shellLauncher: ShellLauncherToolExtension? get() = extensions.asSequence().filterIsInstance<ShellLauncherToolExtension>().firstOrNull()
