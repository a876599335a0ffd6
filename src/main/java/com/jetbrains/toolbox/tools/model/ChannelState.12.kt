package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

// The ChannelState interface with its marker and role interfaces, and the PatchDownloading state
// that holds the channel, tool, change options, build and patch sequence being downloaded.
@Serializable
sealed interface ChannelState : State {

  /**
   * Sealed, so every configuring state is declared in this module and a when over them can be
   * exhaustive.
   */
  sealed interface Configuring : ChannelState, HoldsInstalledTool

  interface Cancelable

  sealed interface HasTargetBuild : ChannelState {
    val build: ToolBuild
  }

  interface Measurable {
    val progress: ActionProgress
  }

  interface HoldsInstalledTool {
    val channel: Channel
    val tool: InstalledTool
  }

  @Serializable
  data class PatchDownloading(
    override val channel: Channel,
    override val tool: InstalledTool,
    override val changeOptions: ChangeOptions,
    override val build: ToolBuild,
    val patches: PatchSequence,
  ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool,
    Measurable {

    /**
     * Left out of serialization, so a decoded PatchDownloading always restarts at progress 0 with
     * the downloading label; kotlinx.serialization needs this default.
     */
    @Transient
    override val progress: ActionProgress = ActionProgress(0, "Downloading…".trl())
  }

}
