@file:JvmName("InstalledReSharperToolsProviderImplKt")

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.Path

/**
 * Implementation of [InstalledReSharperToolsProvider] that discovers installed ReSharper tools
 * from the Toolbox's tool manager. It keeps the installed tools that carry a ReSharper extension.
 */
internal class InstalledReSharperToolsProviderImpl(
    private val toolManagerProvider: ToolManagerProvider,
) : InstalledReSharperToolsProvider {

    /**
     * Lazy, so the tool manager is fetched from its provider on first use rather than at
     * construction.
     */
    private val toolManager by lazy { toolManagerProvider.toolManager }

    override fun getInstalledTools(): Set<ReSharperTool> {
        // Reads a snapshot of model.value at call time; entries that are not installed, or that
        // lack an extension, are skipped.
        return toolManager.model.value.values.mapNotNullTo(mutableSetOf()) { state ->
            val tool = state.tool as? InstalledTool ?: return@mapNotNullTo null
            val reSharperToolExtension = tool.reSharperExtension ?: return@mapNotNullTo null
            createReSharperTool(
                extension = reSharperToolExtension,
                installedTool = tool,
                installationDirectory = state.channel.installationDirectory
            )
        }
    }
}

internal fun createReSharperTool(
    extension: ReSharperToolExtension,
    installedTool: InstalledTool,
    installationDirectory: Path
): ReSharperTool {

    return ReSharperTool(
        applicationType = installedTool.toolId,
        build = installedTool.buildNumber,
        installerDirectory = installationDirectory,
        installerArgs = ReSharperData(
            firstInstallArgs = extension.firstInstallArgs,
            subsequentInstallArgs = extension.subsequentInstallArgs,
            uninstallArgs = extension.uninstallArgs,
            wizardArgs = extension.wizardArgs,
        ),
        extension = extension
    )
}
