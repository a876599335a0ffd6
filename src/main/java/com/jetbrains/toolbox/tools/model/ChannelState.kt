@file:UseSerializers(OkioPathSerializer::class)

package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.UseSerializers
import okio.Path

/**
 * Converts this State to ToolInstance if possible.
 *
 * ChannelStates whose tool is an [InstalledTool] are mapped to their ToolInstance.
 * Returns null otherwise.
 */
fun State.toToolInstanceOrNull(): ToolInstance? {
    // Any other State, or a ChannelState whose tool is not an InstalledTool, yields null instead
    // of failing.
    return when (this) {
        is ChannelState -> (this.tool as? InstalledTool)?.let { ToolInstance(this.channel, it) }
        else -> null
    }
}

/**
 * Converts this ChannelState to ToolInstance (with Installed tool).
 */
fun ChannelState.HoldsInstalledTool.toToolInstance(): ToolInstance =
    ToolInstance(this.channel, this.tool)

/**
 * Represents one state of a [Channel]. Being sealed and serializable lets each stored state decode
 * back to its own concrete subtype, and a when over the states can be exhaustive.
 */
@Serializable
sealed interface ChannelState : State {

    val channel: Channel

    val changeOptions: ChangeOptions

    /**
     * States in which the installed tool is being configured, entered after an install or an
     * update.
     */
    sealed interface Configuring : ChannelState, HoldsInstalledTool

    /**
     * Implemented by states that act on one specific build (installing, updating).
     */
    sealed interface HasTargetBuild : ChannelState {
        /**
         * The build the install or update is working towards, which this state always carries.
         */
        val build: ToolBuild
    }

    /**
     * Not sealed, unlike the other nested interfaces here, so types outside ChannelState can also
     * expose a channel with its installed tool.
     */
    interface HoldsInstalledTool {
        val tool: InstalledTool
        /**
         * Same signature as ChannelState.channel, so one property satisfies both interfaces in
         * classes implementing both.
         */
        val channel: Channel
    }

    /**
     * Marker interface for states that can be cancelled; a state opts in just by implementing it.
     */
    interface Cancelable

    /**
     * Interface for states that provide an [ActionProgress].
     */
    interface Measurable {
        val progress: ActionProgress
    }

    interface Terminal

    @Serializable
    data class Initial(
        override val channel: Channel,
        override val tool: EphemeralTool,
    ): ChannelState {
        /**
         * A channel in its initial state never offers changes.
         */
        override val changeOptions: ChangeOptions
            get() = ChangeOptions.noChanges
    }

    /**
     * Channel and tool are placeholders built on each access from the
     * preinstalled channel's installation directory.
     */
    data class Preinstalling(
        val preinstalledChannel: PreinstalledChannel,
    ) : ChannelState {
        override val channel: Channel
            get() = Channel(
                updateFilter = UpdateFilter(),
                installationDirectory = preinstalledChannel.installationDirectory
            )
        /**
         * Data class equality and hashCode use only preinstalledChannel, so two states with the same
         * channel are equal even though each read builds a fresh tool.
         */
        override val tool: InstallingTool
            get() = InstallingTool(
                toolId = WellKnownApplications.unknown,
                toolName = "",
                versionName = "",
                buildNumber = BuildNumber.ZERO,
                null,
                null,
            )
        /**
         * No changes are offered while preinstalling, just as in Initial.
         */
        override val changeOptions: ChangeOptions
            get() = ChangeOptions.noChanges
    }

    @Serializable
    data class Idle(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
    ) : ChannelState, HoldsInstalledTool

    /**
     * Entity is currently being refreshed.
     *
     * @param requestNumber Identifies a refresh request; optional when deserializing.
     */
    @Serializable
    data class Refreshing(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val requestNumber: Int = 0,
    ) : ChannelState, HoldsInstalledTool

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

    /**
     * The stage defaults to null, so encoded states without it still decode, and unpackedDirectory
     * needs OkioPathSerializer because kotlinx.serialization has no built-in serializer for okio
     * Path.
     */
    @Serializable
    data class Installing(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        /** Directory where the build is being unpacked */
        @Serializable(with = OkioPathSerializer::class)
        val unpackedDirectory: Path,
        val stage: ChannelEvent.ResumeInstallation.Stage? = null
    ) : ChannelState, HasTargetBuild

    /**
     * changeOptions overrides a State member; HoldsInstalledTool does not declare it.
     */
    @Serializable
    data class Recovering(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions
    ) : ChannelState, HoldsInstalledTool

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

    // A pending self-update with its target build and unpacked directory.
    @Serializable
    data class SelfUpdatePending(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class) val unpackedDirectory: Path,
        val proceedOnceInBackground: Boolean,
    ) : HasTargetBuild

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

    /**
     * Holds a tool but no target build, so it is not a HasTargetBuild.
     */
    @Serializable
    data class Uninstalling(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        val removeToolDirectory: Boolean = true,
    ) : ChannelState, HoldsInstalledTool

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

    @Serializable
    data class PatchDownloading(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: PatchSequence,
    ) : ChannelState, Cancelable, HasTargetBuild, HoldsInstalledTool,
        Measurable {

        /**
         * Left out of serialization, so a decoded PatchDownloading always restarts at progress 0 with
         * the downloading label; kotlinx.serialization needs this default.
         */
        @Transient
        override val progress: ActionProgress = ActionProgress(0, trl("Downloading…"))
    }

    /**
     * State in which the patches for the installed tool, each paired with its local file, are being verified.
     */
    @Serializable
    data class Verifying(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(OkioPathSerializer::class) val file: Path,
    ) : Cancelable, HasTargetBuild

    @Serializable
    data class PatchVerifying(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>
    ) : Cancelable, HasTargetBuild, HoldsInstalledTool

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

    /**
     * kotlinx.serialization has no built-in serializer for okio Path, so file needs
     * OkioPathSerializer.
     */
    @Serializable
    data class Unpacking(
        override val channel: Channel,
        override val tool: EphemeralTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        @Serializable(with = OkioPathSerializer::class)
        val file: Path,
    ) : ChannelState, HasTargetBuild, Cancelable

    /**
     * Each patch is paired with an okio Path, which needs OkioPathSerializer because
     * kotlinx.serialization has no built-in serializer for it.
     */
    @Serializable
    data class Patching(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val patches: List<Pair<ToolPatch, @Serializable(with = OkioPathSerializer::class) Path>>,
    ) : ChannelState, HoldsInstalledTool, HasTargetBuild, Cancelable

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

    @Serializable
    data class RefreshingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val directory: Path,
        val reason: UninstallResult,
    ) : ChannelState, HasTargetBuild, HoldsInstalledTool

    /**
     * Okio's Path has no built-in kotlinx serializer, so the directory is encoded through
     * OkioPathSerializer.
     */
    @Serializable
    data class CancellingPendingUpdate(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        @Serializable(with = OkioPathSerializer::class) val directory: Path,
    ) : ChannelState, HoldsInstalledTool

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

    @Serializable
    data class ConfigurationPending(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,

        val terminator: ToolTerminator,
        val configurator: ToolReconfigurator,
    ) : ChannelState,
            HoldsInstalledTool,
            Cancelable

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

    /**
     * The update of [tool] to [build] failed for the given [reason].
     */
    @Serializable
    data class UpdateFailed(
        override val channel: Channel,
        override val tool: InstalledTool,
        override val changeOptions: ChangeOptions,
        override val build: ToolBuild,
        val reason: FailedUpdate.Reason
    ): ChannelState, HasTargetBuild, HoldsInstalledTool

    object Factory
}
