package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Being sealed, the set of subtypes is closed, so serialization and exhaustive when expressions
 * can rely on it.
 */
@Serializable
sealed interface ChannelState : State {

    /**
     * Marker interface for states that can be cancelled.
     */
    interface Cancelable

    /**
     * States in which the installed tool is being configured.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Interface for states that track a specific build being operated on.
     */
    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    /**
     * Interface for states that provide an [ActionProgress].
     */
    interface Measurable {
        val progress: ActionProgress
    }

    @Serializable
    /**
     * State while a build is being downloaded.
     */
    data class Downloading(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild
    ) : ChannelState, Cancelable, HasTargetBuild, Measurable {
        /**
         * Declared in the body, so progress stays out of equals, hashCode and copy; being
         * transient, a deserialized state restarts at zero with the default label.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }

}
