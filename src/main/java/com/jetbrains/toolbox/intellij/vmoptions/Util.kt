/*
 * Locates the vmoptions file of IntelliJ-based tools and computes a default heap size. An instance
 * uses its channel's custom file when the channel's IntelliJ settings turn off the default
 * location. Otherwise it uses the file in its current config directory, named from the launcher's
 * base name plus an OS suffix.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.currentDefaultConfigDirectories
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.shell.model.shellLauncher
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

val ToolInstance.vmoptionsPath: Path?
    get() {
        val intellij = channel.intellij
        return when {
            // A channel with a non-default vmoptions location uses the custom path
            intellij != null && !intellij.defaultVmOptionsLocation -> channel.customVmOptionsPath
            else -> currentVmOptionsPath
        }
    }

val InstalledTool.defaultVmOptionsPath: Path? get() {
    // If any piece is missing (no IntelliJ extension, a config path that can't be expanded, or no
    // launcher), the result is null rather than a path.
    val defaultConfigDirectories = intellijExtension?.defaultConfigDirectories ?: return null
    val config = defaultConfigDirectories.config.getExpanded() ?: return null
    val baseName = shellLauncher?.baseName ?: return null
    return config.resolve(generateVmOptionsName(baseName))
}

val ToolInstance.currentVmOptionsPath: Path? get() {
    val configDirectories = currentDefaultConfigDirectories ?: return null
    val config = configDirectories.config.getExpanded() ?: return null
    val baseName = tool.shellLauncher?.baseName ?: return null
    return config.resolve(generateVmOptionsName(baseName))
}

val Channel.customVmOptionsPath: Path
    get() = "${installationDirectory}.vmoptions".toPath()

fun computeDefaultXmxForIntelliJ(totalMemoryBytes: Long): String {
    val totalMemoryMegabytes = totalMemoryBytes / 1024 / 1024
    // The heap is one eighth of RAM, clamped to 750..2048 MB. For 16 GiB, 16384/8 gives 2048m. For
    // 4 GiB, 512 is raised to 750m. For 64 GiB, 8192 is capped at 2048m.
    val preliminarySuggestedMemory = totalMemoryMegabytes / 8
    val suggestedMemory = preliminarySuggestedMemory.coerceIn(750, 2048)
    return "${suggestedMemory}m"
}

fun generateVmOptionsName(defaultShellScriptName: String, os: OS.Type = OS.type): String {
    val platformSuffix = when (os) {
        OS.Type.Mac -> ""
        OS.Type.Linux -> "64"
        OS.Type.Windows -> "64.exe"
    }
    return "$defaultShellScriptName$platformSuffix.vmoptions"
}
