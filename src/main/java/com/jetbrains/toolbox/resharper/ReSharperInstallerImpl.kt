/*
 * Keeps the build recorded in ActiveBuildStorage for each tool extension in step with installer
 * runs. install and uninstall compare the stored build with the requested one, choose an argument
 * list, write the new stored value and then call launchInstaller. launchInstaller gets the hive,
 * substitutes it into the arguments, appends a log file argument and starts the installer process,
 * putting the previous build back if any of that throws. getWizardArguments only performs the hive
 * substitution and leaves storage alone.
 */
package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import java.time.LocalDateTime
import kotlin.coroutines.cancellation.CancellationException
import java.time.format.DateTimeFormatter
import org.tinylog.kotlin.Logger

class ReSharperInstallerImpl(
  private val hiveManager: HiveManager,
  private val activeBuildStorage: ActiveBuildStorage,
  private val processLauncher: ProcessLauncher,
) : ReSharperInstaller {

  /**
   * Gives the log file name a timestamp to the second, so launches within the same second produce
   * the same name.
   */
  private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

  override suspend fun install(reSharperTool: ReSharperTool) {

    var activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension)

    val arguments: List<String>

    // Covers both a missing entry and an empty BuildNumber, which is what uninstall stores when it
    // clears a build.
    if (activeBuild?.toString().isNullOrEmpty()) {
      Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
      arguments = reSharperTool.installerArgs.firstInstallArgs
    } else {
      Logger.info("ReSharperInstaller: current activated build is $activeBuild")
      Logger.info("ReSharperInstaller: requested to activate build ${reSharperTool.build}")

      if (activeBuild == reSharperTool.build) {
        Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
        return
      }

      arguments = reSharperTool.installerArgs.subsequentInstallArgs
    }

    // The build is recorded before launching and restored to the previous value if the installer
    // cannot be run.
    activeBuildStorage.setActiveBuild(reSharperTool.extension, reSharperTool.build)
    // With nothing stored before, the fallback is an empty build, so a failed first install leaves
    // the entry empty again.
    launchInstaller(reSharperTool, arguments, activeBuild ?: BuildNumber(""))
  }

  override suspend fun uninstall(reSharperTool: ReSharperTool) {

    // Turning null into an empty build lets one emptiness check cover both cases.
    val activeBuild = activeBuildStorage.getActiveBuild(reSharperTool.extension) ?: BuildNumber("")

    if (activeBuild.toString().isEmpty()) {
      Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
      return
    }

    Logger.info("ReSharperInstaller: current activated build is $activeBuild")
    Logger.info("ReSharperInstaller: requested to deactivate build ${reSharperTool.build}")

    // Only the build currently stored can be deactivated; a request for any other build is
    // ignored.
    if (activeBuild != reSharperTool.build) {
      Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
      return
    }

    // The entry is cleared before launching, and a launch failure restores activeBuild.
    activeBuildStorage.setActiveBuild(reSharperTool.extension, BuildNumber(""))
    launchInstaller(reSharperTool, reSharperTool.installerArgs.uninstallArgs, activeBuild)
  }

  /** An installer that cannot be run puts [previousBuild] back as the stored build. */
  private suspend fun launchInstaller(reSharperTool: ReSharperTool, arguments: List<String>, previousBuild: BuildNumber) {
    try {
      val hive = hiveManager.getOrUpdateHive(reSharperTool)

      // The log argument is appended after substitution, so %HIVE% is never replaced inside it.
      val argumentsWithLogging = prepareProcessArgs(arguments, hive) + ("/LogFile=" + logsDirectory
        .resolve("ReSharperInstaller-${formatter.format(LocalDateTime.now())}.txt"))

      processLauncher.launch(
        ToolParameters(installationDirectory = reSharperTool.installerDirectory),
        ProcessParameters(argumentsWithLogging, true)
      )
    } catch (t: Throwable) {
      // Every Throwable is logged and the stored build restored; only cancellation is passed on.
      Logger.warn(t, "Unable to run R# installer")
      activeBuildStorage.setActiveBuild(reSharperTool.extension, previousBuild)
      // Cancellation is rethrown so the coroutine stops, while any other failure returns normally
      // to the caller.
      if (t is CancellationException) throw t
    }
  }

  override suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String> {
    val hive = hiveManager.getOrUpdateHive(reSharperTool)
    return prepareProcessArgs(reSharperTool.installerArgs.wizardArgs, hive)
  }

  /**
   * Every occurrence of %HIVE% in each argument is replaced, arguments without it pass through
   * unchanged, and an empty list stays empty.
   */
  fun prepareProcessArgs(userProvidedArgs: List<String>, hive: String) = userProvidedArgs.map {
    it.replace("%HIVE%", hive)
  }
}
