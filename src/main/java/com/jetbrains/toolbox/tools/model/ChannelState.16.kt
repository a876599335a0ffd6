package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

// This file shows one part of the ChannelState sealed interface: the nested marker and
// sub-interfaces, the HasTargetBuild contract, and the Unpacking state with its data.
// Members used here and declared elsewhere in the interface:
//   val channel: Channel
//   val changeOptions: ChangeOptions
//   interface HoldsInstalledTool
@Serializable
sealed interface ChannelState : State {
    /**
     * Marker with no members; states such as Unpacking are recognized by implementing it.
     */
    interface Cancelable
    sealed interface Configuring : ChannelState, HoldsInstalledTool
    /**
     * Sealed, so its states are the ones declared inside ChannelState, each exposing a build.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * kotlinx.serialization has no built-in serializer for okio Path, so file needs
     * OkioPathSerializer.
     */
    @Serializable
    data class Unpacking(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val file: Path,
    ) : ChannelState, HasTargetBuild, Cancelable
}
