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
    update = this.update?.toAvailableToolBuild(),
    skippedUpdate = this.skippedUpdate?.toAvailableToolBuild(),
    downgrade = this.downgrade?.toAvailableToolBuild(),
    status = this.status,
    failedUpdate = this.update?.previousFailedUpdate
)

fun ToolUpdate.toAvailableToolBuild() = AvailableToolBuild.of(this.build)

fun EnterpriseToolExtension.toEnterprise(clock: Clock) = ToolDescription.Companion.Enterprise(
    notification = this.notification?.let { notification ->
        ToolDescription.Companion.Enterprise.Notification(
            isExpired = notification.deadline <= clock.now(),
            deadline = notification.deadline,
            description = notification.description
        )
    }
)

fun ChannelState.toDescriptionState(): ToolDescription.Companion.State {
    val isInstalled = this.tool is InstalledTool
    // Branches are checked in order, and the first match wins.
    return when {
        // Terminal states never offer reinstall or cancel. The reason is set only for
        // InstallationUnsuccessful and is null for every other terminal state.
        this is Terminal -> {
            ToolDescription.Companion.State.Terminal(
                title = this.localizableName(),
                isInstalled = isInstalled,
                isCancelable = false,
                reason = (this as? InstallationUnsuccessful)?.reason
            )
        }

        this is Uninstalling -> ToolDescription.Companion.State.Uninstalling(this.localizableName(), isInstalled = true, isCancelable = false)
        // The inner when repeats the type check so reason and tool are smart-cast. Its else branch
        // cannot be reached, because the outer condition admits only these two types.
        this is UpdatePending || this is RefreshingPendingUpdate -> {
            ToolDescription.Companion.State.UpdatePending(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false,
                reason = when (this) {
                    is UpdatePending -> this.reason.toLocalizableString(this.tool.toolName)
                    is RefreshingPendingUpdate -> this.reason.toLocalizableString(this.tool.toolName)
                    else -> throw IllegalStateException("Unreachable")
                }
            )
        }

        // SelfUpdatePending is shown as Idle, yet its name still reads "Update ready".
        this is Idle || this is SelfUpdatePending -> {
            ToolDescription.Companion.State.Idle(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false
            )
        }

        this is Refreshing -> {
            ToolDescription.Companion.State.Refreshing(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = false
            )
        }

        this is ConfigurationPending -> {
            ToolDescription.Companion.State.ConfigurationPending(
                title = this.localizableName(),
                isInstalled = true,
                isCancelable = true
            )
        }

        else -> {
            // Every other state lands here. Only installed tools can be launched meanwhile, and
            // not while Installing or Recovering. Only Cancelable states can be cancelled.
            ToolDescription.Companion.State.Updating(
                title = this.localizableName(),
                isInstalled = isInstalled,
                isCancelable = this is Cancelable,
                isLaunchable = isInstalled && this !is Installing && this !is Recovering,
                configurator = (this as? ApplyingConfigurator)?.configurator?.displayName,
                progressState = (this as? Measurable)?.progress,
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
