@file:JvmName("ShellLauncherChannelExtensionKt")

package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.Channel

/**
 * The first shell extension wins; null when none exists or its name is null.
 */
val Channel.shellLauncherName: String?
    get() = extensions.asSequence().filterIsInstance<ShellLauncherChannelExtension>().firstOrNull()?.name
