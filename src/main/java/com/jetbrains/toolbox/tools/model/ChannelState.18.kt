package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ChannelState : State {
    /**
     * A channel is being configured.
     */
    sealed interface Configuring: ChannelState, HoldsInstalledTool

    /**
     * A channel state that knows which build the channel wants to install.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * Build the channel wants to use.
         */
        val build: ToolBuild
    }

    /**
     * A channel that has an installed tool and a pending update to [build].
     */
    @Serializable
    data class UpdatePending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class) val directory: Path,
        val reason: UninstallResult
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Common getter used to retrieve the [channel] from this state.
     */
    val channel: Channel

    val changeOptions: ChangeOptions

    /**
     * A channel state that refers to an installed tool.
     */
    interface HoldsInstalledTool {
        val tool: InstalledTool

        /**
         * Matches ChannelState.channel, so a class implementing both, such as UpdatePending,
         * satisfies the two with one property.
         */
        val channel: Channel
    }
}
