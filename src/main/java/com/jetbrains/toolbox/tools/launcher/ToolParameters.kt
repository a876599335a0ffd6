package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.clientLaunchCommand
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.clientExtension
import okio.Path

/**
 * Contains specific parameters for a tool.
 * The tool itself is defined by the [command]
 * @param command absolute path to the binary that needs to be executed
 * @param installationDirectory the tool installationDirectory
 * @param arguments list of parameters passed to the process
 */
data class ToolParameters(
  val command: Path? = null,
  val installationDirectory: Path,
  val arguments: List<String> = emptyList(),
  val allowsSetsid: Boolean = true
) {

  companion object {
    fun asClient(tool: InstalledTool, channel: Channel): ToolParameters {

      // The client path is taken only when the tool's extension declares a client launch command.
      // Otherwise this is a full tool launch.
      return if (tool.clientExtension?.clientLaunchCommand != null) {
        val toolInstance = ToolInstance(channel, tool)
        // The instance may still lack a client command, so the regular launch command is the
        // fallback.
        val launchCommand = (toolInstance.clientLaunchCommand ?: toolInstance.launchCommand)

        ToolParameters(
          command = launchCommand,
          installationDirectory = channel.installationDirectory,
          allowsSetsid = !crashesWithSetsid(tool)
        )
      } else {
        of(tool, channel)
      }
    }


    fun of(tool: InstalledTool, channel: Channel) = ToolParameters(
      command = ToolInstance(channel, tool).launchCommand,
      installationDirectory = channel.installationDirectory,
      allowsSetsid = !crashesWithSetsid(tool),
    )

    fun of(toolInstance: ToolInstance) = of(toolInstance.tool, toolInstance.channel)

    fun of(absolutePath: Path, arguments: List<String> = emptyList(), allowsSetsid: Boolean = true): ToolParameters {
      // A relative path would have no meaningful installation directory. For /opt/tool/bin/run,
      // installationDirectory becomes /opt/tool/bin.
      require(absolutePath.isAbsolute) { "Only absolute path is accepted" }
      // The root is rejected because it has no parent to serve as installationDirectory.
      val parent = requireNotNull(absolutePath.parent) { "Root path is not accepted" }

      return ToolParameters(
        command = absolutePath,
        installationDirectory = parent,
        arguments = arguments,
        allowsSetsid = allowsSetsid
      )
    }

    // IntelliJ-based tools with a build number below 242 are treated as not allowing setsid
    private fun crashesWithSetsid(tool: InstalledTool): Boolean {
      // Matching is by simple class name, so renaming that class silently turns this check off.
      val hasIntelliJExtension = tool.extensions.any { it.javaClass.simpleName == "IntelliJToolExtension" }
      // For example, build 241 returns true and launches without setsid. Build 242 and later keep
      // setsid.
      return hasIntelliJExtension && tool.buildNumber < BuildNumber("242")
    }
  }
}
