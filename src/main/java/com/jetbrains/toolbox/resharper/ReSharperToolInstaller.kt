package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.tinylog.kotlin.Logger

class ReSharperToolInstaller(private val reSharperInstaller: ReSharperInstaller) : ToolInstaller {

  override suspend fun install(
    installedTool: InstalledTool,
    channelState: ChannelState.Installing,
  ): InstalledTool {
    val reSharperData = channelState.build.build.reSharperData ?: return installedTool
    Logger.info("Installing ReSharper Tools ${installedTool.versionName} (${installedTool.buildNumber})")
    val reSharperToolFromName = installedTool.reSharperExtension
    // Hive and active build come from any existing extension and are null when there is none; the
    // install, uninstall and wizard arguments always come from the current build.
    val reSharperToolExtension = ReSharperToolExtension(
      reSharperToolFromName?.hive,
      reSharperToolFromName?.activeBuild,
      reSharperData.firstInstallArgs,
      reSharperData.subsequentInstallArgs,
      reSharperData.uninstallArgs,
      reSharperData.wizardArgs,
    )

    val rsToolInfo = createReSharperTool(
      extension = reSharperToolExtension,
      installedTool = installedTool,
      installationDirectory = channelState.channel.installationDirectory,
    )
    reSharperInstaller.install(rsToolInfo)
    // Wizard arguments are read only after install has returned, so a failed install throws before
    // the tool is changed.
    val args = reSharperInstaller.getWizardArguments(rsToolInfo)
    val toolWithArgs = installedTool.copy(launchArgumentsDefault = args)
    // Replace an existing ReSharper extension, or append one if there is none
    return if (toolWithArgs.extensions.any { it is ReSharperToolExtension }) {
      toolWithArgs.copy(
        extensions = toolWithArgs.extensions.map { ext -> if (ext is ReSharperToolExtension) reSharperToolExtension else ext },
      )
    } else {
      toolWithArgs.copy(extensions = toolWithArgs.extensions + reSharperToolExtension)
    }
  }
}
