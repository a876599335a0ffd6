package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState: State {

  /**
   * @property tool The tool instance.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  /**
   * changeOptions overrides a State member; HoldsInstalledTool does not declare it.
   */
  @Serializable
  data class Recovering(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions
  ) : ChannelState, HoldsInstalledTool

  /**
   * Configuring state, entered after an install or an update.
   */
  sealed interface Configuring: ChannelState, HoldsInstalledTool

  /**
   * A state holding a target build.
   * @property build The target build.
   */
  sealed interface HasTargetBuild: ChannelState {
    val build: ToolBuild
  }
}
