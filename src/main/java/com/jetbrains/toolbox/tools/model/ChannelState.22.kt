package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    val channel: Channel

    val changeOptions: ChangeOptions

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    interface HoldsInstalledTool {
        val tool: InstalledTool
        /**
         * Same signature as ChannelState.channel, so one property satisfies both interfaces in
         * classes implementing both.
         */
        val channel: Channel
    }

    interface Terminal

    @Serializable
    data class ResettingSettings(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

    @Serializable
    data class Uninstalled(
        override val channel: Channel,
        override val tool: InstalledTool,
    ) : ChannelState, HoldsInstalledTool, Terminal {
        /**
         * Fixed rather than a constructor parameter, so an Uninstalled state always reports
         * noChanges.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }
}
