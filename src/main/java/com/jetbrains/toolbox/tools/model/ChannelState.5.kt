package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

  sealed interface Configuring : ChannelState, HoldsInstalledTool

  /**
   * A state that has a target build
   */
  sealed interface HasTargetBuild : ChannelState {
    /**
     * The build this state is targeting
     */
    val build: ToolBuild
  }


  /**
   * The stage defaults to null, so encoded states without it still decode, and unpackedDirectory
   * needs OkioPathSerializer because kotlinx.serialization has no built-in serializer for okio
   * Path.
   */
  @Serializable
  data class Installing(
    override val channel: Channel,
    override val tool: EphemeralTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    /** Directory where the build is being unpacked */
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
    val stage: ChannelEvent.ResumeInstallation.Stage? = null
  ) : ChannelState, HasTargetBuild
}
