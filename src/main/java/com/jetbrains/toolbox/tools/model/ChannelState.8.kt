package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * States that carry a target build, such as SelfUpdatePending.
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  // A pending self-update with its target build and unpacked directory.
  @Serializable
  data class SelfUpdatePending(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path,
    val proceedOnceInBackground: Boolean,
  ) : HasTargetBuild
}
