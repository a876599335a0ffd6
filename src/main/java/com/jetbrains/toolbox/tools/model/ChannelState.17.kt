package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Marker interface with no members; only a type check can use it.
     */
    interface Cancelable

    /**
     * Each patch is paired with an okio Path, which needs OkioPathSerializer because
     * kotlinx.serialization has no built-in serializer for it.
     */
    @Serializable
    data class Patching(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>,
    ) : ChannelState, HoldsInstalledTool, HasTargetBuild, Cancelable

}
