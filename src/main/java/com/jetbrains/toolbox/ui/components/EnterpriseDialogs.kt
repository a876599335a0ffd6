/*
 * Collects the state of the organization's version-policy and licence-limit view models and shows
 * at most one dialog. The version dialog takes precedence.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.SecondaryText

/**
 * The organization's dialogs over the main window: its version policy (update now, or later while
 * the deadline allows) and its licence limit.
 */
@Composable
fun EnterpriseDialogs(
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel,
) {
    val i18n = LocalI18n.current
    val versionDialog by toolboxVersionUpdateDialogViewModel.state.collectAsState()
    val licenseLimitVisible by licenseLimitDialogViewModel.isVisible.collectAsState()
    // A non-null state shows the dialog. Its primary button reads Update when an update action
    // exists and otherwise OK, which postpones. The Later button appears only when postponing is
    // allowed.
    versionDialog?.let { state ->
        Dialog(
            primaryButton = if (state.hasUpdateAction) i18n.tr("Update") else i18n.tr("OK"),
            onPrimaryAction = {
                if (state.hasUpdateAction) toolboxVersionUpdateDialogViewModel.update()
                else toolboxVersionUpdateDialogViewModel.postpone()
            },
            enabled = state.actionsEnabled,
            dismissButton = if (state.hasPostponeAction) i18n.tr("Later") else null,
            onDismissAction = { toolboxVersionUpdateDialogViewModel.postpone() },
            titleContent = { Text(state.title) },
        ) {
            // The text comes from the state, so the view model decides what it says.
            Text(state.text)
            // The notice is an optional secondary line.
            state.notice?.let { SecondaryText(it) }
        }
        // Returning here keeps the licence dialog hidden until the version dialog is gone.
        return
    }
    // Shown while isVisible is true; OK hands the close to the view model.
    if (licenseLimitVisible) {
        Dialog(
            primaryButton = i18n.tr("OK"),
            onPrimaryAction = { licenseLimitDialogViewModel.dismiss() },
            titleContent = { Text(i18n.tr("License limit reached")) },
        ) {
            Text(i18n.tr("Your organization has no licenses left for you. Contact your administrator."))
        }
    }
}
