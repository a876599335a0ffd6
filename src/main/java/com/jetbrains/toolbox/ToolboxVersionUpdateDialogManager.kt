/*
 * Holds at most one version-update dialog in a state flow. presentDialog sets the value and
 * hideDialog clears it to null, so collectors of dialog always see the latest dialog or null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ToolboxVersionUpdateDialogManager: ToolboxVersionUpdateDialogPresenter, ToolboxVersionUpdateDialogProvider {

    private val _dialog = MutableStateFlow<ToolboxVersionUpdateDialog?>(null)
    override val dialog: StateFlow<ToolboxVersionUpdateDialog?> = _dialog.asStateFlow()

    /**
     * Presenting while another dialog is set replaces it, because no queue is kept.
     */
    override fun presentDialog(dialog: ToolboxVersionUpdateDialog) {
        _dialog.value = dialog
    }

    override fun hideDialog() {
        _dialog.value = null
    }
}
