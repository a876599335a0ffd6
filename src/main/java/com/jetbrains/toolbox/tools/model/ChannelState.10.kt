package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

  /** Implemented by states that mutate some [ToolBuild] */
  sealed interface HasTargetBuild : ChannelState {
    /** The target tool build of this state */
    val build: ToolBuild
  }

  /** Implemented by states that has an installed tool associated */
  interface HoldsInstalledTool {
    /** The channel that holds/will hold the tool */
    val channel: Channel

    /** The installed tool associated with this state. */
    val tool: InstalledTool
  }

  /**
   * Sealed, so only types in this package and module can implement it.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * Holds a tool but no target build, so it is not a HasTargetBuild.
   */
  @Serializable
  data class Uninstalling(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val removeToolDirectory: Boolean = true,
  ) : ChannelState, HoldsInstalledTool
}
