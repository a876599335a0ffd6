package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.serialization.Serializable

/**
 * Represents the state of a channel within a tool installation.
 *
 * Use [ChannelState.InstallationUnsuccessful] if the tool installation failed.
 *
 * @see Channel
 * @see ToolBuild
 */
@Serializable
sealed interface ChannelState : State {
    /**
     * Indicates that the configuration process is in progress.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Allows access to [build] from the channel state that has a target build.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * Because the interface is sealed, only this module and package can add implementers, so
         * every state exposing a build is known for exhaustive when checks.
         */
        val build: ToolBuild
    }

    /**
     * Marks a terminal state of a channel.
     */
    interface Terminal

    /**
     * Represents a terminal [ChannelState] for a tool whose installation or update failed.
     *
     * @property channel the channel that this state is associated with.
     * @property tool information about the tool under installation.
     * @property reason the reason the installation failed.
     * @property changeOptions always [ChangeOptions.noChanges] unless deserialized with another value.
     */
    @Serializable
    data class InstallationUnsuccessful(
        override val channel: Channel,
        override val tool: InstallingTool,
        val reason: LocalizableString,
    ) : ChannelState, Terminal {
        /**
         * Declared in the body rather than the constructor, so it takes no part in equals,
         * hashCode, toString or copy; two failures differing only here compare equal.
         */
        override val changeOptions: ChangeOptions = ChangeOptions.noChanges
    }
}
