/*
 * Shows error snackbars in the Toolbox UI, but only while the provider is visible, so errors
 * raised while it is hidden are dropped rather than queued. The companion constants are ids that
 * callers pass to showError.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.ui.ToolboxUi
import kotlinx.coroutines.flow.StateFlow

class CodeCanvasErrorManager(
    private val toolboxUi: ToolboxUi,
    private val visibilityState: StateFlow<ProviderVisibilityState>,
    private val i18n: LocalizableStringFactory
) {
    companion object {
        const val ENVS_LOAD_FAILED = "envs-load-fail"
        const val TEMPLATES_LOAD_FAILED = "templates-load-fail"
        const val CREATE_ENV_FAILED = "create-failed"
        const val CREATE_PARAMETER_FAILED = "create-parameter-failed"
        const val PARAMETERS_LOAD_FAILED = "parameters-load-failed"
        const val BRANCHES_LOAD_FAILED = "branches-load-failed"
        const val RENAME_FAILED = "env-rename-failed"
    }

    /**
     * The visibility flow's current value is read once per call. The id, title and message go
     * straight to showSnackbar along with a localized "Dismiss" label.
     */
    suspend fun showError(id: String, title: LocalizableString, message: LocalizableString) {
        if (visibilityState.value.providerVisible) {
            toolboxUi.showSnackbar(id, title, message, i18n.ptrl("Dismiss"))
        }
    }
}
