@file:JvmName("InstalledReSharperToolsProviderImplKt")

package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.tools.model.InstalledTool
import okio.Path

internal fun createReSharperTool(
    reSharperToolExtension: ReSharperToolExtension,
    installedTool: InstalledTool,
    installerDirectory: Path
): ReSharperTool {

    return ReSharperTool(
        id = installedTool.toolId,
        buildNumber = installedTool.buildNumber,
        installerDirectory = installerDirectory,
        reSharperData = ReSharperData(
            firstInstallArgs = reSharperToolExtension.firstInstallArgs,
            subsequentInstallArgs = reSharperToolExtension.subsequentInstallArgs,
            uninstallArgs = reSharperToolExtension.uninstallArgs,
            wizardArgs = reSharperToolExtension.wizardArgs,
        ),
        reSharperToolExtension = reSharperToolExtension
    )
}
