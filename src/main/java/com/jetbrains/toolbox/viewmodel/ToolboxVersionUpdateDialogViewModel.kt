/*
 * Builds the version-policy dialog as one nullable state that combineStates recomputes whenever
 * the policy's dialog, the postponed dialog, the tool model, the enterprise config or the language
 * changes. postpone() stores the dialog now offered, and the state stays null for as long as the
 * provider offers a dialog equal to it; a different dialog shows again. update() finds the app's
 * own channel in the current tool model and hands it to the tool manager.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The dialog that the organization's version policy raises: the app's version is restricted (update
 * before a deadline, or postpone) or no longer supported (update only). Null state: no dialog.
 */
class ToolboxVersionUpdateDialogViewModel(
    private val toolManager: ToolManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val toolboxVersionUpdateDialogProvider: ToolboxVersionUpdateDialogProvider,
    private val i18nStateFlow: StateFlow<I18n>,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * The dialog the user postponed, compared with == against the provider's dialog; null means
     * nothing is postponed.
     */
    private val postponed = MutableStateFlow<ToolboxVersionUpdateDialog?>(null)

    val state: StateFlow<ToolboxVersionUpdateDialogState?> = combineStates(
        toolboxVersionUpdateDialogProvider.dialog,
        postponed,
        toolManager.model,
        enterpriseConfigManager.config,
        i18nStateFlow,
    ) { dialog, postponedDialog, model, config, i18n ->
        if (dialog == null || dialog == postponedDialog) return@combineStates null
        // The app's own channel is the first model entry whose state holds an installed tool with
        // the app's id; when there is none, the update action is hidden.
        val selfChannel = model.entries.firstOrNull { (_, channelState) ->
            (channelState as? ChannelState.HoldsInstalledTool)?.tool?.toolId == WellKnownApplications.toolbox
        }
        // A Measurable channel counts as an update in progress and disables both actions; a
        // missing channel counts as not updating.
        val updating = selfChannel?.value is ChannelState.Measurable
        // A null config or a null company name falls back to the wording that names no
        // organization.
        val organization = config?.machineConfig?.companyName
        when (dialog) {
            is ToolboxVersionUpdateDialog.RestrictedVersion -> {
                // The deadline shows as a date in the system time zone, so an instant at 23:30 UTC
                // shows the next day's date in a zone ahead of UTC.
                val deadline = dialog.deadline.toLocalDateTime(TimeZone.currentSystemDefault()).date
                // clock.now() is read only when an input emits, so the postpone action does not
                // vanish when the deadline passes until some input changes.
                ToolboxVersionUpdateDialogState(
                    title = i18n.tr("Update required"),
                    text = dialog.message,
                    notice = organization?.let {
                        i18n.tr("{{organization}} requires an update by {{date}}", "organization" to it, "date" to deadline.toString())
                    } ?: i18n.tr("An update is required by {{date}}", "date" to deadline.toString()),
                    actionsEnabled = !updating,
                    hasUpdateAction = selfChannel != null,
                    hasPostponeAction = clock.now() < dialog.deadline,
                )
            }

            is ToolboxVersionUpdateDialog.UnsupportedVersion -> ToolboxVersionUpdateDialogState(
                title = i18n.tr("This version is no longer supported"),
                text = organization?.let {
                    i18n.tr("{{organization}} no longer supports this version. Update to continue.", "organization" to it)
                } ?: i18n.tr("This version is no longer supported. Update to continue."),
                notice = null,
                actionsEnabled = !updating,
                hasUpdateAction = selfChannel != null,
                hasPostponeAction = false,
            )
        }
    }

    /**
     * Same lookup as in state, but made on the model snapshot at the time of the call.
     */
    private fun selfChannelId(): ChannelId? = toolManager.model.value.entries.firstOrNull { (_, channelState) ->
        (channelState as? ChannelState.HoldsInstalledTool)?.tool?.toolId == WellKnownApplications.toolbox
    }?.key

    fun update() {
        // Does nothing when the app's channel is not in the model.
        selfChannelId()?.let { toolManager.update(it) }
    }

    /**
     * Hides the restricted-version dialog until the policy raises another one.
     */
    fun postpone() {
        // If the provider offers no dialog, this stores null and so postpones nothing.
        postponed.value = toolboxVersionUpdateDialogProvider.dialog.value
    }
}
