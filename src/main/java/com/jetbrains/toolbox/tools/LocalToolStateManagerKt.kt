@file:JvmName("LocalToolStateManagerKt")

package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseToolExtension
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.*
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolUpdate
import kotlinx.datetime.Clock

fun ChangeOptions.toChangeOptionsDescription() = ToolDescription.Companion.ChangeOptionsDescription(
    versionUpdate = this.update?.toAvailableToolBuild(),
    skippedUpdate = this.skippedUpdate?.toAvailableToolBuild(),
    downgrade = this.downgrade?.toAvailableToolBuild(),
    status = this.status,
    previousFailedUpdate = this.update?.previousFailedUpdate
)

fun ToolUpdate.toAvailableToolBuild() = AvailableToolBuild.of(this.build)

fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Companion.Enterprise(
    notification = this.notification?.let { notification ->
        ToolDescription.Companion.Enterprise.Notification(
            showUserNotification = notification.deadline <= clock.now(),
            deadline = notification.deadline,
            notificationDescription = notification.description
        )
    }
)

fun ChannelState.toDescriptionState(): ToolDescription.Companion.State {
    // Branches are checked in order, and the first match wins.
    return when {
        // Terminal states never offer reinstall. installationProblem is set only for
        // InstallationUnsuccessful and is null for every other terminal state.
        this is Terminal -> {
            ToolDescription.Companion.State.Terminal(
                localizableName = this.localizableName(),
                shouldOfferToReinstall = false,
                hasSettingsMenu = false,
                installationProblem = (this as? InstallationUnsuccessful)?.reason
            )
        }

        this is Uninstalling -> ToolDescription.Companion.State.Uninstalling(this.localizableName(), hasSettingsMenu = true, hasToolbarArea = false)
        // The inner when repeats the type check so reason and tool are smart-cast. Its else branch
        // cannot be reached, because the outer condition admits only these two types.
        this is UpdatePending || this is RefreshingPendingUpdate -> {
            ToolDescription.Companion.State.UpdatePending(
                localizableName = this.localizableName(),
                hasSettingsMenu = true,
                hasToolbarArea = false,
                updateMessage = when (this) {
                    is UpdatePending -> toLocalizableString(this.reason, this.tool.toolName)
                    is RefreshingPendingUpdate -> toLocalizableString(this.reason, this.tool.toolName)
                    else -> throw IllegalStateException("Unreachable")
                }
            )
        }

        // SelfUpdatePending is shown as Idle, yet its name still reads "Update ready".
        this is Idle || this is SelfUpdatePending -> {
            ToolDescription.Companion.State.Idle(
                localizableName = this.localizableName(),
                hasSettingsMenu = true,
                hasToolbarArea = false
            )
        }

        this is Refreshing -> {
            ToolDescription.Companion.State.Refreshing(
                localizableName = this.localizableName(),
                hasSettingsMenu = true,
                hasToolbarArea = false
            )
        }

        this is ConfigurationPending -> {
            ToolDescription.Companion.State.ConfigurationPending(
                localizableName = this.localizableName(),
                hasSettingsMenu = true,
                hasToolbarArea = true
            )
        }

        else -> {
            // Every other state lands here. Only installed tools count as overall and get a
            // settings menu, and that menu stays hidden while Installing or Recovering. The
            // toolbar area appears only for Cancelable states.
            ToolDescription.Companion.State.Updating(
                localizableName = this.localizableName(),
                inOverall = this.tool is InstalledTool,
                hasSettingsMenu = this.tool is InstalledTool && this !is Installing && this !is Recovering,
                hasToolbarArea = this is Cancelable,
                stateDescription = (this as? ApplyingConfigurator)?.configurator?.displayName,
                actionProgress = (this as? Measurable)?.progress,
            )
        }
    }
}

/**
 * There is no else branch, so adding a ChannelState subtype requires a branch here.
 */
fun ChannelState.localizableName(): LocalizableString = when (this) {
    is Initial -> trl("")
    is Downloading, is PatchDownloading, is CheckingForUpdates -> trl("Downloading…")
    is Idle -> trl("")
    is Refreshing -> trl("")
    is InstallationUnsuccessful -> trl("")
    is Installing -> trl("Installing…")
    is SelfUpdate -> trl("Restarting…")
    is Configuring -> trl("Configuring…")
    is PatchVerifying -> trl("Verifying…")
    is Patching -> trl("Applying patches…")
    is Uninstalled -> trl("")
    is Uninstalling -> trl("Uninstalling…")
    is Unpacking -> trl("Unpacking…")
    is UpdatePending, is SelfUpdatePending -> trl("Update ready")
    is CancellingPendingUpdate -> trl("Cancelling…")
    is RefreshingPendingUpdate -> trl("")
    is Verifying -> trl("Verifying…")
    is BackupVerifying -> trl("Verifying…")
    is ApplyingConfigurator -> trl("")
    is ResettingSettings -> trl("Resetting…")
    is ConfigurationPending -> trl("Restart to apply new settings…")
    is UpdateFailed -> trl("Update failed…")
    is Preinstalling -> trl("")
    is Recovering -> trl("Recovering…")
}
