package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Sealed interface representing the various states involved in managing a channel of a tool.
 */
@Serializable
sealed interface ChannelState : State {
    /**
     * Represents the channel state related to an already installed tool.
     */
    interface HoldsInstalledTool {
        /**
         * The channel for which the state applies.
         */
        val channel: Channel

        /**
         * The installed tool for which the state applies.
         */
        val tool: InstalledTool
    }

    /**
     * Represents the state of a channel in which the running operation can be cancelled.
     */
    interface Cancelable

    /**
     * Represents the state of a channel in which the tool is in the process of being configured.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Represents the state of a channel that works towards a new tool build.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The target build the channel works towards.
         */
        val build: ToolBuild
    }

    /**
     * State in which the patches for the installed tool, each paired with its local file, are being verified.
     */
    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>
    ) : Cancelable, HasTargetBuild, HoldsInstalledTool
}
