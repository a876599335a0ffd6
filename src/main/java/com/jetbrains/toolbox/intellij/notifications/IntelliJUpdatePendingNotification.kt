package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.io.path.Path
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IntelliJUpdatePendingNotification(
  override val toolInstance: ToolInstance,
  private val channelId: String,
  private val build: ToolBuild,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val statisticsManager: StatisticsManager,
  private val processes: ProcessRunner,
  private val coroutineScope: CoroutineScope,
) : IntelliJNotification {

  override fun getApiPath(): String = "restart-notification"

  override fun toApiNotification(): IntelliJApiNotification {
    val buildNumber = build.build.id
    val versionName = build.version.name
    return IntelliJApiNotification(
      buildNumber,
      versionName,
      NotificationPayload(
        update = Update(
          buildNumber,
          versionName,
        ),
      ),
    )
  }

  override fun handle(response: IntelliJNotificationApiResponse) {
    // Any status other than "accepted", including an unknown one, counts as a decline, and no
    // statistics are logged.
    if (response.status != "accepted") {
      Logger.info("Restart of ${toolInstance.channel.installationDirectory} declined from IDE")
      return
    }

    statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
      action = "restart"
      tool = toolInstance.tool.toolId
      from = toolInstance.tool.buildNumber
      to = build.build.id
    }

    // The restart runs asynchronously, so handle returns before the channel change or relaunch
    // finishes.
    coroutineScope.launch {
      Logger.info("Restarting ${toolInstance.channel.installationDirectory} after switching to ${build.version.name}")

      // Resolved before the channel change; a missing installation fails this coroutine with an
      // error.
      val installationPath = with(toolInstance.channel) {
        installation?.installedItem ?: error("Missing installation")
      }

      toolManager.cleanupTools()
      // Follow the channel state until it settles back to idle
      toolManager.applyChannelChanges(
        channelId,
        IdAndVersion(id = build.build.id, version = build.version.name)
      ).takeWhile { it !is ChannelState.Idle }.collect {
        when (it) {
          is ChannelState.Error -> Logger.error(it.errorDisplayMessage)
          else -> Logger.info("Waiting for IDE: ChannelState is currently $it")
        }
      }

      // Looked up again after the change so the launch uses the tool and channel now registered
      // for channelId; throws if none matches.
      val (tool, channel) = with(toolManager.installedToolsFlow.value.filterValues { it.any { it.channel.id == channelId } }) {
        val channel = values.firstNotNullOfOrNull {
          it.find { it.channel.id == channelId }
        }
        val tool = channel?.tool
        requireNotNull(tool) { "Can't find any tool with channel id $channelId" }
        requireNotNull(channel) { "Can't find any channel with id $channelId" }
        tool to channel
      }

      Logger.info("Applied channel chages for ${toolInstance.channel.installationDirectory}.")

      // On macOS the tool entry point is run from the root directory instead of building a Java
      // command.
      if (OsPlatform.CurrentPlatform.isMac) {
        Logger.info("Launching via ToolEntryPoint to open IDE on mac: ${tool.toolEntryPoint}")
        processLauncher.runProcess(WorkingDirectory(Path("/")), installationPath, tool.toolEntryPoint, emptyList(), emptyMap()).awaitProcessTermination()
      } else {
        // Throws if the channel has no installed descriptor.
        val binary = toolInstance.channel.state.installedDescriptor?.installedTool?.pathToBinary
        val binaryToLaunch = requireNotNull(binary).pathToExecutable

        // A .jar binary runs on the java found on PATH with the channel's JVM options; otherwise
        // the installation's own bin/java runs lib/bootstrap.jar.
        val command = if (binaryToLaunch.name.endsWith(".jar")) {
          val jreLocation = JreLocation.OnPath(Path("java"))
          val jvmOptions = channel.launchCommandFactory.getLaunchCommand(installationPath, emptyList()).jvmOptions
          LauncherDescriptor(
            jreLocation = jreLocation,
            jarPath = RelativePath(binaryToLaunch.name),
            jvmOptions = jvmOptions
          )
        } else LauncherDescriptor(
          jreLocation = JreLocation.InInstallation(RelativePath("bin/java")),
          jarPath = RelativePath("lib/bootstrap.jar"),
          jvmOptions = listOf(Jvm.ExtendedJvmOption(ExtendedJvmOption("Didea.platform.prefix=Idea"), null))
        )

        Logger.info("Launching via descriptor to open IDE on $OsPlatform: $command")
        processLauncher.runProcess(installationPath, command).awaitProcessTermination()
      }
    }
  }
}
