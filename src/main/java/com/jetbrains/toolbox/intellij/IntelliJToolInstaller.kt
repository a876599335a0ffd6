/*
 * Gives an installed tool an IntelliJ extension holding default config directories taken from the
 * installing build's IntelliJ properties. A tool that already has those directories, or a build
 * without such properties, is returned unchanged.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller

class IntelliJToolInstaller : ToolInstaller {
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        val intellijExtension = installedTool.intellijExtension

        if (intellijExtension?.defaultConfigDirectories != null) {
            return installedTool
        }

        // A null here leaves nothing to restore from.
        val intelliJProperties = channelState.build.build.intelliJProperties ?: return installedTool

        // restore defaults config directories
        return if (installedTool.extensions.any { it is IntelliJToolExtension }) {
            // Each existing IntelliJ entry is replaced rather than appended to, and the rebuilt
            // entry falls back to the empty defaultXmx.
            installedTool.copy(extensions = installedTool.extensions.map {
                if (it is IntelliJToolExtension) {
                    IntelliJToolExtension(intelliJProperties.defaultConfigDirectories)
                } else {
                    it
                }
            })
        } else {
            installedTool.copy(extensions = installedTool.extensions + IntelliJToolExtension(intelliJProperties.defaultConfigDirectories))
        }
    }

    override fun getPriority() = ToolInstaller.Priority.HIGH
}
