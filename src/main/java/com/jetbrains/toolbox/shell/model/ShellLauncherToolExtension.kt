package com.jetbrains.toolbox.shell.model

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
