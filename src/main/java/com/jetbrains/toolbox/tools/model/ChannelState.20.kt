package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState: State {

    sealed interface HasTargetBuild: ChannelState {
        val build: ToolBuild
    }

    /**
     * This is not a ChannelState, so states opt in by also implementing it.
     */
    interface HoldsInstalledTool {
        val channel: Channel
        val tool: InstalledTool
    }

    /**
     * The configurator is polymorphic, so each concrete ToolReconfigurator class must be
     * registered in the SerializersModule for (de)serialization.
     */
    @Serializable
    data class ApplyingConfigurator(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Polymorphic
        val configurator: ToolReconfigurator,
    ) : ChannelState, HoldsInstalledTool

    sealed interface Configuring: ChannelState, HoldsInstalledTool {

    }
}
