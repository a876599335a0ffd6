package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    // ==========================================================================
    // Configuring Sub-States
    // ==========================================================================

    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /** State that has a target build to work towards (installing, updating). */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The build the install or update is working towards, which this state always carries.
         */
        val build: ToolBuild
    }

    /**
     * Just installed, need to configure.
     */
    @Serializable
    data class ConfiguringAfterInstall(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, Configuring

    /**
     * Just updated, need to reconfigure for new version.
     */
    @Serializable
    data class ConfiguringAfterUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val previousToolInstance: ToolInstance,
    ) : ChannelState, Configuring

}
