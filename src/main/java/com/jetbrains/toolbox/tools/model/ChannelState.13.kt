package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
public sealed interface ChannelState : State {

    /**
     * Plain marker that does not extend ChannelState; a state opts in by listing it.
     */
    public interface Cancelable

    public sealed interface Configuring : ChannelState, HoldsInstalledTool

    public sealed interface HasTargetBuild : ChannelState {
        public val build: ToolBuild
    }

    @Serializable
    public data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class) val file: Path,
    ) : Cancelable, HasTargetBuild

}
