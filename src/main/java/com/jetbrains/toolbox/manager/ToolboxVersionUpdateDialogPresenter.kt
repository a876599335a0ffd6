/*
 * Contract for showing a given version-update dialog and hiding it.
 */
package com.jetbrains.toolbox.manager

interface ToolboxVersionUpdateDialogPresenter {
    fun presentDialog(dialog: ToolboxVersionUpdateDialog)
    fun hideDialog()
}
