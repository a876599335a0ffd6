package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState: State {

  /**
   * The update of [tool] to [build] failed for the given [reason].
   */
  @Serializable
  data class UpdateFailed(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val reason: FailedUpdate.Reason
  ): ChannelState, HasTargetBuild, HoldsInstalledTool

  object Factory

  /**
   * Marks a state whose operation can be cancelled.
   */
  interface Cancelable

  /**
   * State that reports progress.
   */
  interface Measurable {
    /** Progress of the task of this state. */
    val progress: ActionProgress
  }

  /**
   * State associated with a concrete tool installation.
   */
  interface HoldsInstalledTool {
    /**
     * Implementers such as UpdateFailed supply both values as constructor properties.
     */
    val channel: Channel
    val tool: InstalledTool
  }

  /**
   * Configuration of an installed tool, after installation or after an update.
   */
  sealed interface Configuring: ChannelState, HoldsInstalledTool

  /**
   * State that targets a specific build of the tool.
   */
  sealed interface HasTargetBuild: ChannelState {
    /**
     * Desired build to obtain after this install / update.
     */
    val build: ToolBuild
  }

  interface Terminal
}
