/*
 * Exposes the current version-update dialog as state; null means none.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

interface ToolboxVersionUpdateDialogProvider {
    val dialog: StateFlow<ToolboxVersionUpdateDialog?>
}
