package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
  /**
   * Sealed, so implementations must share this module and package, and a when over Configuring can
   * be exhaustive.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /** State that targets a specific build. */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  /** State that holds an installed tool. */
  interface HoldsInstalledTool {
    /** Channel on which tool is present. */
    val channel: Channel
    /** The installed tool. */
    val tool: InstalledTool
  }

  @Serializable
  data class Idle(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
  ) : ChannelState, HoldsInstalledTool

  /**
   * Entity is currently being refreshed.
   *
   * @param requestNumber Identifies a refresh request; optional when deserializing.
   */
  @Serializable
  data class Refreshing(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    val requestNumber: Int = 0,
  ) : ChannelState, HoldsInstalledTool
}
