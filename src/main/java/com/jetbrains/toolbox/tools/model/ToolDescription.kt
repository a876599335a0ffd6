package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.image.ImageId
import com.jetbrains.toolbox.tools.HasCustomName
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import okio.Path

data class ToolDescription(
    val toolId: ApplicationType,
    val toolName: String,
    val versionName: String,
    val buildNumber: BuildNumber,
    val isInstalled: Boolean,
    val state: State,
    val counterpartStatus: LocalCounterpartStatus,
    val executable: Path?,
    val arguments: List<String>?,
    val changeOptions: ChangeOptionsDescription,
    val icon: ImageId?,
    val runAsMode: RunAsMode?,
    val supportsRemoteDevelopment: Boolean?,
    val isEnterpriseConfigurationApplied: Boolean,
    val enterprise: Enterprise?,
    val reSharper: ReSharper?,
    val childTools: List<ChildTool>?,
    val whatsNewAvailable: Boolean,
    val otherVersionsAreAvailable: Boolean,
    val additionalLinks: List<ProductOverviewAdditionalLink>,
    val releaseDate: LocalDateTime?,
    val salesCode: String?,
    val vendor: String?,
    val isUnmanaged: Boolean,
) {

    fun toolNameWithVersion(toolSettings: HasCustomName): String {
        // A non-null customName is returned unchanged, with no version appended. Otherwise name
        // and version are joined by one space, so toolName "Editor" with versionName "2.1" gives
        // "Editor 2.1".
        return toolSettings.customName ?: "$toolName $versionName"
    }

    fun toolNameWithoutVersion(toolSettings: HasCustomName): String {
        // Same override rule without the version, so when a custom name is set both name methods
        // return the identical string.
        return toolSettings.customName ?: toolName
    }

    object Factory

    companion object {

        sealed interface State {

            val title: LocalizableString

            val isInstalled: Boolean

            val isCancelable: Boolean

            /**
             * The tool can be launched even though an operation is in progress.
             */
            val isLaunchable: Boolean
                get() = isInstalled

            data class Idle(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
            ) : State

            data class Refreshing(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
            ) : State

            data class UpdatePending(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: LocalizableString,
            ) : State

            /**
             * Updating is the only variant that overrides isLaunchable. Every other state is
             * launchable exactly when it is installed, while an update carries its own flag. A
             * non-null configurator flow is what isApplyingConfigurator checks for.
             */
            data class Updating(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                override val isLaunchable: Boolean,
                val configurator: StateFlow<LocalizableString>?,
                val progressState: Progress?,
            ) : State

            data class ConfigurationPending(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
            ) : State

            data class Uninstalling(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
            ) : State

            /**
             * Unlike UpdatePending, a terminal state may have no reason at all.
             */
            data class Terminal(
                override val title: LocalizableString, override val isInstalled: Boolean,
                override val isCancelable: Boolean,
                val reason: LocalizableString?,
            ) : State

            val isIdle: Boolean
                get() = this is Idle

            val isUpdatePending: Boolean
                get() = this is UpdatePending

            val isUpdating: Boolean
                get() = this is Updating

            val isUninstalling: Boolean
                get() = this is Uninstalling

            val isTerminal: Boolean
                get() = this is Terminal

            /**
             * This is true only for an Updating state whose configurator is non-null. An Updating
             * state without a configurator, and every other variant, give false.
             */
            val isApplyingConfigurator: Boolean
                get() = this is Updating && this.configurator != null

            /**
             * Each branch returns a copy of the same variant with only isCancelable replaced,
             * keeping all other fields, such as Updating's progress and isLaunchable. The when is
             * exhaustive over the sealed variants, so a new State variant will not compile until
             * it gets a branch here.
             */
            fun withCancellable(value: Boolean): State {
                return when (this) {
                    is Idle -> copy(isCancelable = value)
                    is Refreshing -> copy(isCancelable = value)
                    is Updating -> copy(isCancelable = value)
                    is UpdatePending -> copy(isCancelable = value)
                    is Terminal -> copy(isCancelable = value)
                    is Uninstalling -> copy(isCancelable = value)
                    is ConfigurationPending -> copy(isCancelable = value)
                }
            }

            object Factory
        }

        data class ChangeOptionsDescription(
            val update: AvailableToolBuild?,
            val skippedUpdate: AvailableToolBuild?,
            val downgrade: AvailableToolBuild?,
            val status: ChangeOptions.Status,
            val failedUpdate: FailedUpdate?,
        ) {
            /**
             * This is an initializer, so it is evaluated once when the object is built and is
             * carried along by copy. It is true only for status Ok or Postponed; for example,
             * Postponed gives true and any other status gives false.
             */
            val isReadyToApply = status in listOf(ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed)

            object Factory
        }

        data class Enterprise(
            val notification: Notification?,
        ) {
            data class Notification(
                val isExpired: Boolean,
                val deadline: Instant,
                val description: String,
            )
        }

        data object ReSharper

        /**
         * Only Missing reports isMissing as true; NotNeeded and Installed both report false.
         */
        enum class LocalCounterpartStatus(val isMissing: Boolean) {
            NotNeeded(false),
            Missing(true),
            Installed(false)
        }
    }
}
