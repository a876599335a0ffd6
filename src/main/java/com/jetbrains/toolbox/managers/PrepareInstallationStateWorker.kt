/*
 * Turns a PrepareInstallation state into an Install request for a new channel. handle looks up the
 * requested build, which for the client application comes from the client build provider with a
 * fallback to an IDE build that embeds a client. It fails if that build's license agreement is not
 * accepted. It then builds a Channel from an update filter, an install directory, the auto-update
 * setting and, for unmanaged installs, extra extensions. The chosen directory is registered with
 * the local path manager before the request is returned.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.util.getApplicationInstallPath

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class PrepareInstallationStateWorker(
  private val availableTools: StateFlow<AvailableTools>,
  private val clientBuildInfoProvider: ClientBuildInfoProvider?,
  private val clientInstallPathProvider: ClientInstallPathProvider?,
  private val settingsManager: SettingsManager,
  private val localToolPathManager: LocalToolPathManager,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val fileSystem: FileSystem,
  private val os: OS.Type,
  private val clock: Clock,
) :
  ChannelStateWorker<State.PrepareInstallation> {
  
  override val state = State.PrepareInstallation::class
  
  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent {
    // A build missing from the feed ends with a Failed event before any directory is allocated or
    // registered.
    val tool = getAvailableTool(state.toolId, state.versionName, state.buildNumber) ?: run {
      Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")
      return ChannelEvent.Failed(trl("Cannot find tool description in feed."))
    }
    
    // Only builds that carry a license agreement are checked; a tool without one passes straight
    // through.
    tool.tool.licenseAgreement?.let { licenseAgreement ->
      if (!licenseAgreementManager.isAccepted(licenseAgreement)) {
        Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")
        return ChannelEvent.Failed(
          trl("Failed to install {{toolName}}: License agreement is not accepted.",
              "toolName" to tool.displayName)
        )
      }
    }
    
    // If the feed has no entry for this tool, or no stable version, the default UpdateFilter is
    // used.
    val filter = calculateUpdateFilter(tool, availableTools.value.tools[state.toolId]) ?: UpdateFilter()
    // A directory given in the state is used as is; otherwise one is allocated, which can throw
    // when no free directory is found.
    val installDirectory = state.installationDirectory ?: allocateInstallDirectory(tool)
    
    val automaticUpdate = settingsManager.settings.value.tools.updateAllAutomatically
    
    val channel = Channel(
      updateFilter = filter,
      installationDirectory = installDirectory,
      autoUpdate = automaticUpdate,
      backupOptions = ChannelBackupOptions(),
      history = ChannelHistory(source = state.source, installedAt = clock.now()),
      extensions = if (state.isUnmanaged) listOfNotNull(
        when {
          // The IntelliJ extension is added only for unmanaged installs of tools with IntelliJ
          // properties. Its IDE directories derive from localAppData/JetBrains/<channelId>.
          tool.tool.intelliJProperties != null -> IntelliJChannelExtension(false, ideDirectories = StandardPaths.localAppData
            .resolve("JetBrains").resolve(state.channelId.value).toString().toIDEDirectories())
          
          else -> null
        },
        EnterpriseChannelExtension(isUnmanaged = true),
        
        ) else emptyList(),
    )
    
    // The embedded client's own command is preferred, with the build's command as the fallback.
    val toolExtension = tool.build.embeddedClient?.let { ClientToolExtension(it.command ?: tool.build.command) }
    val installedTool = InstallingTool(tool, listOfNotNull(toolExtension))
    
    // The directory is registered at level 0, the level allocateInstallDirectory treats as an
    // occupied channel directory. This keeps a second install prepared before this one lands on
    // disk from picking the same folder.
    localToolPathManager.addPathToScan(channel.installationDirectory, 0)
    
    return ChannelEvent.Request.Install(channel, installedTool, ChangeOptions.noChanges, tool)
  }
  
  private suspend fun getAvailableTool(toolId: ApplicationType, versionName: String?, toolBuild: BuildNumber): ToolBuild? {
    
    // The client application is resolved through the client build provider, never through the
    // general feed lookup.
    if (toolId == WellKnownApplications.jetBrainsClient) {
      clientBuildInfoProvider?.let {
        it.getBuild(ToolCounterpart.JBClient(toolBuild))?.let { client -> return client }
        
        Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
        
        // When no dedicated client build exists, the first IDE build with the same number and an
        // embedded client is used instead.
        return getCompatibleIDE(availableTools.value, toolBuild)
      } ?: Logger.warn("Client build info provider doesn't exist")
      // Reached only when there is no client build info provider.
      return null
    }
    
    // Without a version name the lookup uses the tool and build number only.
    return when (versionName) {
      null -> availableTools.value[toolId, toolBuild]
      else -> availableTools.value[toolId, versionName, toolBuild]
    }
  }
  
  // Finds the first tool that offers a build with this number and an embedded client
  private fun getCompatibleIDE(availableTools: AvailableTools, clientBuild: BuildNumber): ToolBuild? = availableTools.tools.values
    .firstNotNullOfOrNull { availableVersion ->
      availableVersion.versions.firstNotNullOfOrNull { version ->
        version.builds.firstOrNull {
          it.id == clientBuild && it.embeddedClient != null
        }?.let {
          version.version to it
        }
      }?.let { (version, build) ->
        ToolBuild(availableVersion.tool, version, build)
      }
    }
  
  internal fun allocateInstallDirectory(toolInfo: ToolBuild): Path {
    if (toolInfo.tool.applicationType == WellKnownApplications.jetBrainsClient) {
      val baseDirectory = clientInstallPathProvider?.installDirectoryPath
                          ?: throw IllegalStateException("Cannot find a directory to install ${toolInfo.tool.name}")
      
      // On Mac the path ends in the app bundle, for example <base>/<build>/<name>.app; elsewhere
      // it stops at the build folder.
      if (os == OS.Type.Mac) {
        return baseDirectory.resolve(toolInfo.build.id.toString()).resolve("${toolInfo.tool.name}.app")
      }
      
      return baseDirectory.resolve(toolInfo.build.id.toString())
    }
    
    // Only scan paths registered with zero levels count as existing channel directories.
    val allKnownChannelDirectories = localToolPathManager.pathsToScan.mapNotNull { pathToScan ->
      pathToScan.path.takeIf {
        pathToScan.levels == 0
        
      }
    }.toSet()
    
    
    val baseDirectory = settingsManager.settings.value.getApplicationInstallPath()
    
    // Up to 128 numbered names are tried. The first one that is neither a registered channel
    // directory nor present on disk is taken; if all are used, an exception is thrown.
    for (index in 1..128) {
      val installDirectory = baseDirectory.resolve(toolInfo.directoryName(os, index))
      
      if (!allKnownChannelDirectories.contains(installDirectory) && !fileSystem.exists(installDirectory)) return installDirectory
    }
    
    throw IllegalStateException("Cannot find a directory to install ${toolInfo.tool.name}")
    
  }
  
  companion object {
    internal fun calculateUpdateFilter(
      toolInfo: ToolBuild,
      availableVersions: ToolWithVersions?,
    ): UpdateFilter? {
      if (availableVersions == null) {
        return null
      }
      
      // Without a stable version there is nothing to compare against, so null is returned and the
      // caller uses the default filter.
      val latestStableVersion = availableVersions.stableVersionWithBuilds?.version ?: return null
      
      val quality = toolInfo.version.quality
      val majorVersion = toolInfo.version.majorVersion
      
      return UpdateFilter(
        channelName = toolInfo.tool.applicationType,
        quality = quality,
        majorVersion = majorVersion.takeIf {
          // The major version is pinned only when the build differs from the latest stable version
          // in major version or quality. A build matching both leaves majorVersion null, while an
          // older major or a non-stable quality keeps it set.
          majorVersion != latestStableVersion.majorVersion || quality != latestStableVersion.quality
        }
      )
    }
  }
}
