package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Represents one state of a [Channel].
 */

@Serializable
sealed interface ChannelState : State {

  /**
   * One object type used for channel configuration states.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * Not sealed, unlike the other nested interfaces here, so types outside ChannelState can also
   * expose a channel with its installed tool.
   */
  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  /**
   * One object type that knows its target [ToolBuild].
   */
  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }



  data class RefreshingPendingUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val directory: Path,
    val reason: UninstallResult,
  ) : ChannelState, HasTargetBuild, HoldsInstalledTool

  /**
   * Okio's Path has no built-in kotlinx serializer, so the directory is encoded through
   * OkioPathSerializer.
   */
  @Serializable
  data class CancellingPendingUpdate(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    @Serializable(with = OkioPathSerializer::class) val directory: Path,
  ) : ChannelState, HoldsInstalledTool
}
