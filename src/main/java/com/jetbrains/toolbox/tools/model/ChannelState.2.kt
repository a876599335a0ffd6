package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState: State {

  sealed interface Configuring: ChannelState, HoldsInstalledTool

  sealed interface HasTargetBuild: ChannelState {
    val build: ToolBuild
  }

  val channel: Channel

  val changeOptions: ChangeOptions

  @Serializable
  data class Initial(
    override val channel: Channel,
    override val tool: EphemeralTool,
  ): ChannelState {
    /**
     * A channel in its initial state never offers changes.
     */
    override val changeOptions: ChangeOptions
      get() = ChangeOptions.noChanges
  }

  /**
   * Channel and tool are placeholders built on each access from the
   * preinstalled channel's installation directory.
   */
  data class Preinstalling(
    val preinstalledChannel: PreinstalledChannel,
  ) : ChannelState {
    override val channel: Channel
      get() = Channel(
        filter = UpdateFilter(),
        installationDirectory = preinstalledChannel.installationDirectory
      )
    /**
     * Data class equality and hashCode use only preinstalledChannel, so two states with the same
     * channel are equal even though each read builds a fresh tool.
     */
    override val tool: InstallingTool
      get() = InstallingTool(
        toolPluginEntity = WellKnownApplications.unknown,
        toolVersion = "",
        fullVersion = "",
        build = BuildNumber.ZERO,
        null,
        null,
      )
    /**
     * No changes are offered while preinstalling, just as in Initial.
     */
    override val changeOptions: ChangeOptions
      get() = ChangeOptions.noChanges
  }
}
