package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed interface ChannelState : State {

    /**
     * Marker interface with no members; a state opts in just by implementing it.
     */
    interface Cancelable

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    interface Measurable {
        val progress: ActionProgress
    }

    // The CheckingForUpdates state holds a channel, a tool, change options and a build,
    // and reports a fixed progress message.
    @Serializable
    data class CheckingForUpdates(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
    ) : ChannelState, HasTargetBuild, Cancelable, HoldsInstalledTool, Measurable {

        /**
         * Kept out of the serialized form, so a decoded state always gets a fresh progress value
         * starting at 0.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }
}
