package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  @Serializable
  data class ConfigurationPending(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,

    val terminator: ToolTerminator,
    val configurator: ToolReconfigurator,
  ) : ChannelState,
      HoldsInstalledTool,
      Cancelable

  /**
   * Member-less marker; states opt in by implementing it.
   */
  interface Cancelable
}
