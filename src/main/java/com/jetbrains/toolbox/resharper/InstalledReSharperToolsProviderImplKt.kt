@file:JvmName("InstalledReSharperToolsProviderImplKt")

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.Path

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
