package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Being sealed and serializable lets each stored state decode back to its own concrete subtype.
 */
@Serializable
sealed interface ChannelState : State {

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Implemented by states that act on one specific build, such as SelfUpdate.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Self-update state that carries the directory the new build was unpacked into.
     */
    @Serializable
    data class SelfUpdate(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val unpackedDirectory: Path
    ) : ChannelState, HasTargetBuild

}
