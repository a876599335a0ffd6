package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

// This file holds one part of the ChannelState class: its nested cancelable and configuring
// markers, the HasTargetBuild interface, and the BackupVerifying state with its serialized fields.
// Members used here but declared in other parts of the class:
//   val channel: Channel
//   val changeOptions: ChangeOptions
//   interface HoldsInstalledTool
@Serializable
sealed interface ChannelState : State {

    /**
     * State is eligible for cancellation.
     */
    interface Cancelable

    /**
     * State is changing configuration.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * State has target build.
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The build this state is working toward. BackupVerifying keeps it as a constructor field,
         * so it is serialized with the state alongside the backup directory, which means ToolBuild
         * itself must be serializable.
         */
        val build: ToolBuild
    }

    /**
     * The backup of the tool installation is being verified.
     */
    @Serializable
    data class BackupVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val backupDirectory: Path,
    ) : ChannelState, Cancelable, HasTargetBuild

}
