/*
 * Declares the serializable "shell" channel extension and reads a channel's shell launcher name
 * from it.
 */
@file:JvmName("ShellLauncherChannelExtensionKt")

package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("shell")
data class ShellLauncherChannelExtension(
    val name: String?,
) : ChannelExtension

/**
 * Null if no such extension exists or its name is null; only the first match counts.
 */
val Channel.shellLauncherName: String?
    get() = extensions.asSequence().filterIsInstance<ShellLauncherChannelExtension>().firstOrNull()?.name
