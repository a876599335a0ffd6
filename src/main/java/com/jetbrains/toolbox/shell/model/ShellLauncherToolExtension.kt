package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the same "shell" serial name as the channel extension, but as a ToolExtension.
 */
@Serializable
@SerialName("shell")
data class ShellLauncherToolExtension(
    val baseName: String,
    val name: String,
) : ToolExtension

/**
 * The first [ShellLauncherToolExtension] among the extensions of an installed tool,
 * or `null` if the tool has none.
 */
val InstalledTool.shellLauncher: ShellLauncherToolExtension? get() = extensions.asSequence().filterIsInstance<ShellLauncherToolExtension>().firstOrNull()
