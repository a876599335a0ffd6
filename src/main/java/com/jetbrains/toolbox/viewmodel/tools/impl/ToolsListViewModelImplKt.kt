package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.licensing.SalesCode
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming

import kotlinx.coroutines.flow.StateFlow

internal fun getAdditionalVersionInfo(
    tool: ToolDescription,
    i18n: I18n,
) = PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)

/**
 * This is an exhaustive `when` over the enum, so adding a value without mapping it here fails to
 * compile.
 */
internal fun ToolDescription.Companion.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus =
    when (this) {
        ToolDescription.Companion.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
        ToolDescription.Companion.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
        ToolDescription.Companion.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
    }

/**
 * Localized strings are read from i18n.value when this runs, so titles and summaries reflect the
 * language selected at that moment.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode {
    return when (state) {
        is ToolDescription.Companion.State.ConfigurationPending -> ToolDescriptionViewState.ContentMode.PendingStatus(state.title.localize(i18n.value))
        is ToolDescription.Companion.State.UpdatePending -> {
            // The reason is localized once and used in both the visible summary and the accessible
            // summary.
            val reason = (state as ToolDescription.Companion.State.UpdatePending).reason.localize(i18n.value)
            val summary = i18n.value.tr("Update is paused: {{reason}}", "reason" to reason)
            // Falls back to the plain summary when there is no update or the update has no version
            // name.
            val accessibleSummary = changeOptions.update?.let { update ->
                InstalledToolViewState.UpdateItem.from(
                    update,
                    changeOptions.status,
                    changeOptions.failedUpdate,
                )
            }?.distributionId
                ?.versionName
                ?.let { updateVersion ->
                    i18n.value.tr(
                        "Update to {{version}} is paused: {{reason}}",
                        "version" to updateVersion.accessibleVersion(),
                        "reason" to reason,
                    )
                } ?: summary
            // The tooltip carries the plain summary and a version-aware variant for accessibility.
            ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(summary, accessibleSummary)
        }

        is ToolDescription.Companion.State.Updating -> {
            val updating = state as ToolDescription.Companion.State.Updating
            // No progress view model is created when the update has no progress state.
            val activeStatus = ToolActiveStatusRowViewState(
                title = SingleStateFlow(updating.title.localize(i18n.value)),
                isCancellable = updating.isCancelable,
                progress = updating.progressState?.let { progress ->
                    ActionProgressViewModelImpl(progress, i18n)
                },
            )
            // While a configurator is being applied, the status row is shown in its delayed form.
            when {
                updating.isApplyingConfigurator -> ToolDescriptionViewState.ContentMode.DelayedActiveStatus(activeStatus)
                else -> ToolDescriptionViewState.ContentMode.ActiveStatus(activeStatus)
            }
        }

        is ToolDescription.Companion.State.Idle,
        is ToolDescription.Companion.State.Refreshing,
        is ToolDescription.Companion.State.Terminal,
        -> ToolDescriptionViewState.ContentMode.NoContent
        is ToolDescription.Companion.State.Uninstalling -> {
            // Uninstalling never shows progress; only the title and cancel option are shown.
            ToolDescriptionViewState.ContentMode.ActiveStatus(
                ToolActiveStatusRowViewState(
                    title = SingleStateFlow(state.title.localize(i18n.value)),
                    isCancellable = state.isCancelable,
                    progress = null,
                ),
            )
        }
    }
}

fun ToolDescription.release(): Release {
    val updateViewState = changeOptions.update?.let { update ->
        InstalledToolViewState.UpdateItem.from(
            update,
            changeOptions.status,
            changeOptions.failedUpdate,
        )
    }
    // Only an update with release notes and a different version and build is attached
    val whatsNewPreviewUpdate = updateViewState
        ?.takeIf { update ->
            update.whatsNew != null &&
                versionName != update.distributionId.versionName &&
                buildNumber != update.distributionId.buildNumber
        }
    // The attached update is at most one level deep, because its own update is always null. For
    // example, with the current version A at build 1 and an update to version B at build 1, no
    // update is attached because the builds match.
    return Release(
        version = versionName,
        build = buildNumber,
        releaseDate = releaseDate,
        update = whatsNewPreviewUpdate?.let { update ->
            Release(
                version = update.distributionId.versionName,
                build = update.distributionId.buildNumber,
                releaseDate = update.releaseDate,
                update = null,
            )
        },
    )
}

/**
 * emitSubscriptions uses these codes to filter active JBA licenses when choosing which
 * subscriptions to display.
 */
val AppSalesCode = SalesCode("ALL")
val DulSalesCode = SalesCode("DUL")
