/*
 * Turns a pre-install check result into a go or no-go decision, showing a failure reason to the
 * user in the current language when there is one.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import kotlinx.coroutines.flow.StateFlow

class ToolInstallationDialog(
    private val manager: DialogManager,
    private val snackbarManager: SnackbarManager,
    private val i18nState: StateFlow<I18n>,
) {
    /**
     * For MayFail the result is whatever the dialog returns; WillSucceed returns true without any
     * UI, and WillFail reports the reason in a snackbar and returns false.
     */
    suspend fun showDialog(message: PreInstallCheckResult): Boolean {
        return when (message) {
            is PreInstallCheckResult.WillSucceed -> true
            is PreInstallCheckResult.WillFail -> {
                snackbarManager.showSnackbar(snackbarManager.installationError(message.reason.localize(i18nState.value)))
                false
            }
            is PreInstallCheckResult.MayFail -> manager.showToolInstallationMayFailDialog(message.reason.localize(i18nState.value))
        }
    }
}
