/*
 * Reconciles an installed IntelliJ-based tool instance with its catalog entry and its .vmoptions
 * file. The refresh, reconfigure, install and update hooks all call configure. configure first
 * fills in a missing major version and attaches default config directories. It then edits the
 * .vmoptions file to guarantee a minimum heap and to mark the IDE as managed by the running
 * executable. Finally it records the resulting heap, the IDE directories and the default heap on
 * the channel and tool extensions. Default config directories come from the exact catalog build
 * when that build is listed, and otherwise are guessed by rewriting the stable build's paths with
 * this build's version name.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class IntelliJConfigurator(
  private val availableTools: StateFlow<AvailableTools>,
  private val vmOptionsManager: VmOptionsManager,
  private val systemInfoProvider: SystemInfoProvider,
  private val executablePathProvider: ExecutablePathProvider,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider
) : ToolInstallConfigurator, ToolReconfigurator, ToolRefreshHandler, ToolUpdateConfigurator {

  override val priority: ToolConfigurator.Priority
    get() = ToolConfigurator.Priority.HIGH

  /**
   * Lists VmOptionsFileLocationSideEffect as a side effect this configurator runs after.
   */
  override val runAfter: List<SideEffect>
    get() = listOf(VmOptionsFileLocationSideEffect)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance, false)
  }

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance, false)
  }

  override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance, false)
  }

  override suspend fun configureAfterUpdate(
    toolInstance: ToolInstance,
    previousToolInstance: ToolInstance
  ): ToolInstance {
    // Only an update whose .vmoptions path differs from the previous instance's path clears the
    // notification properties; the other three hooks pass false.
    return configure(toolInstance, shouldResetPortFile = toolInstance.vmoptionsPath != previousToolInstance.vmoptionsPath)
  }

  private suspend fun configure(toolInstance: ToolInstance, shouldResetPortFile: Boolean): ToolInstance {
    var res: ToolInstance = toolInstance
    // Tools missing from the current available-tools snapshot, or lacking intelliJProperties, are
    // returned unchanged.
    val availableTool = availableTools.value.tools[res.tool.toolId] ?: return res

    if (availableTool.tool.intelliJProperties == null) return res

    // The major version is stored on res before the directory detection, because
    // detectDefaultConfigDirectories reads tool.majorVersion and gives up without it.
    detectMajorVersion(res)?.let { res = res.copy(tool = res.tool.copy(majorVersion = it)) }
    detectDefaultConfigDirectories(availableTool, res)?.let { defaultConfigDirectories ->
      res = res.copy(tool = res.tool.copy(
        extensions = res.tool.extensions.let { extensions ->
          if (extensions.any { it is IntelliJToolExtension }) {
            // An existing IntelliJToolExtension keeps its own config directories when they are
            // set, so the detected ones only fill a null.
            extensions.map {
              if (it is IntelliJToolExtension) {
                IntelliJToolExtension(
                  defaultConfigDirectories = it.defaultConfigDirectories ?: defaultConfigDirectories,
                  defaultXmx = it.defaultXmx ?: ""
                )
              }
              else it
            }
          }
          else {
            extensions + IntelliJToolExtension(defaultConfigDirectories, "")
          }
        }
      ))
    }

    val vmoptionsPath = res.vmoptionsPath
    // Without a .vmoptions path, nothing is edited, and the instance keeps only the version and
    // directory changes made above.
    if (vmoptionsPath == null) {
      Logger.error(".vmoptions file path is null for $res")
      return res
    }

    // The default heap is derived from total system memory. It serves both as the validation rule
    // for the edit and as the floor that ensureXmx enforces.
    val defaultXmx = VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.totalMemory))
    val rules = VmOptionsManager.ValidationRules(defaultXmx)
    val vmOptions = vmOptionsManager.edit(vmoptionsPath, rules) {
      ensureXmx(this, defaultXmx)
      setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)
      // The notification token and port-file properties are removed only when the .vmoptions
      // location changed across an update.
      if (shouldResetPortFile) {
        removeSystemProperty("toolbox.notification.token")
        removeSystemProperty("toolbox.notification.portFile")
      }
    }

    // If edit returns null, xmx stays null and the IDE directories fall back to an empty
    // IDEDirectories.
    val xmx = vmOptions?.xmx
    val ideDirectories = vmOptions?.getIDEDirectories() ?: IDEDirectories()

    // Unless enterprise settings explicitly allow unmanaged installs, an unmanaged channel is made
    // managed. A null setting counts as not allowed. The change clears isUnmanaged on every
    // EnterpriseChannelExtension.
    if (enterpriseToolboxSettingsProvider.settings.value?.allowUnmanagedIdeInstallation?.value != true &&
        res.channel.enterprise?.isUnmanaged == true) {
      Logger.info("Unmanaged IDE installation is not allowed, ${displayNameWithVersion(res.channel, res.tool)} will become managed")
      res = res.copy(
        channel = res.channel.copy(
          extensions = res.channel.extensions.map { (it as? EnterpriseChannelExtension)?.copy(isUnmanaged = false) ?: it }
        )
      )
    }

    res = res.copy(
      channel = res.channel.copy(
        extensions = res.channel.extensions.let { channelExtensions ->
          if (channelExtensions.any { it is IntelliJChannelExtension }) {
            channelExtensions.map {
              if (it !is IntelliJChannelExtension) return@map it

              it.copy(
                xmx = xmx?.value,
                ideDirectories = if (res.channel.enterprise?.isUnmanaged == true && it.ideDirectories.isCustomized()) {
                  it.ideDirectories
                }
                else {
                  ideDirectories
                }
              )
            }
          }
          else {
            channelExtensions + IntelliJChannelExtension(
              xmx = xmx?.value,
              ideDirectories = if (res.channel.enterprise?.isUnmanaged == true) {
                ideDirectories
              }
              else {
                ideDirectories
              }
            )
          }
        }
      ),
      tool = res.tool.let { tool ->
        if (tool.extensions.any { it is IntelliJToolExtension }) {
          // The tool extension's defaultXmx is overwritten with the freshly computed default,
          // which replaces the empty placeholder set earlier, while its config directories are
          // kept.
          tool.copy(extensions = tool.extensions.map { if (it is IntelliJToolExtension) IntelliJToolExtension(it.defaultConfigDirectories, defaultXmx.value) else it })
        }
        else {
          tool.copy(extensions = tool.extensions + IntelliJToolExtension(null, defaultXmx.value))
        }
      }
    )
    return res
  }

  private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
    // A major version already recorded on the tool wins over the build-number guess.
    if (toolInstance.tool.majorVersion != null) return toolInstance.tool.majorVersion

    return detectMajorVersion(toolInstance.tool.buildNumber)
  }

  private fun detectMajorVersion(build: BuildNumber): ApplicationMajorVersion? {
    val firstBuildComponent = build.components.firstOrNull() ?: return null
    // Only a three-digit first component is decoded. For build 241.x, 241/10 = 24 and 241%10 = 1,
    // which gives "2024.1" with number 241000. Components such as "1234" or "abc" give null.
    if (firstBuildComponent.length != 3) return null

    val firstComponentAsInt = try {
      firstBuildComponent.toInt()
    }
    catch (_: NumberFormatException) {
      return null
    }

    return ApplicationMajorVersion(
      "20" + (firstComponentAsInt / 10).toString() + "." + (firstComponentAsInt % 10).toString(),
      firstComponentAsInt * 1000
    )
  }

  private fun detectDefaultConfigDirectories(
    availableTool: ToolWithVersions,
    toolInstance: ToolInstance
  ): DefaultConfigDirectories? {
    // Searches the builds of every listed version for one whose id equals the installed build
    // number; a listed build with directories ends the search at once.
    val build = availableTool.versions.asSequence()
      .flatMap { it.builds }
      .firstOrNull { it.id == toolInstance.tool.buildNumber }

    build?.intelliJProperties?.defaultConfigDirectories?.let { return it }

    val majorVersion = toolInstance.tool.majorVersion ?: return null

    val versionName = resolveVersionName(
      toolId = toolInstance.tool.toolId,
      buildNumber = toolInstance.tool.buildNumber,
      detectedMajorVersion = majorVersion
    ) ?: return null

    // No guess is made for builds below 201 or for the JetBrains client.
    if (toolInstance.tool.buildNumber < BuildNumber("201")) return null

    if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) return null

    try {
      Logger.debug("Trying to guess config directories for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

      // The stable build's directories serve as a template for guessing this build's directories
      val referenceToolBuild = availableTool.stableToolBuild

      Logger.debug("Using ${referenceToolBuild.displayName} as reference for guessing config directories")

      // A stable build without its own default directories leaves nothing to use as a template.
      val referenceToolConfigDirectories = referenceToolBuild.build.intelliJProperties?.defaultConfigDirectories ?: return null

      val referenceToolVersionName = resolveVersionName(
        toolId = toolInstance.tool.toolId,
        buildNumber = referenceToolBuild.build.id,
        detectedMajorVersion = referenceToolBuild.version.majorVersion,
      ) ?: return null

      Logger.debug("Using $versionName as major version of ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

      // The first occurrence of the reference version name is swapped in all four paths. For
      // example, with a stable name of "2024.1" and this build's name "2023.3", each path's first
      // "2024.1" becomes "2023.3". If any path lacks the substring, the guess fails and the catch
      // below returns null.
      return referenceToolConfigDirectories.copy(
        system = referenceToolConfigDirectories.system.replaceFirstOrFail(referenceToolVersionName, versionName),
        config = referenceToolConfigDirectories.config.replaceFirstOrFail(referenceToolVersionName, versionName),
        logs = referenceToolConfigDirectories.logs.replaceFirstOrFail(referenceToolVersionName, versionName),
        plugins = referenceToolConfigDirectories.plugins.replaceFirstOrFail(referenceToolVersionName, versionName)
      )
    }
    catch (e: IllegalStateException) {
      Logger.warn(e, "Config directory guess failed")
      return null
    }
  }

  /**
   * For Android Studio, the name is decoded from the given build number and may be null; every
   * other tool uses the name of the supplied major version.
   */
  private fun resolveVersionName(toolId: ApplicationType, buildNumber: BuildNumber, detectedMajorVersion: ApplicationMajorVersion): String? {
    if (toolId == WellKnownApplications.androidStudio) {
      return detectMajorVersion(buildNumber)?.name
    }

    return detectedMajorVersion.name
  }

  private fun ensureXmx(editor: VmOptionsEditor, defaultXmx: VmOption.Xmx): VmOption.Xmx {
    val xmx = editor.xmx
    // An existing heap at least as large as the default is kept. A missing or smaller one is
    // replaced by the default, and that default is returned.
    if (xmx != null && xmx >= defaultXmx) return xmx
    editor.applyVmOption(defaultXmx)

    return defaultXmx
  }

  companion object {
    /**
     * Replaces only the first occurrence. A missing substring raises IllegalStateException through
     * error, which detectDefaultConfigDirectories catches and logs.
     */
    internal fun PathWithVariables.replaceFirstOrFail(oldValue: String, newValue: String): PathWithVariables =
      if (value.contains(oldValue)) PathWithVariables(value.replaceFirst(oldValue, newValue))
      else error("Path substitution is impossible. '$value' doesn't contain substring '$oldValue'")
  }
}
