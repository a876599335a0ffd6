package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.window.WindowState

/**
 * Saves registry state when window gets hidden or closed
 */
internal class TrayWidgetStateSaver(private val widget: TrayWidget) {
    suspend operator fun invoke(state: WindowState) {
        if (state == WindowState.Hidden || state == WindowState.Closed) {
            val registry = widget.registry
            // If there is no registry yet, nothing is saved and the previous saved state is kept.
            if (registry != null) {
                // save state if widget is hidden/closed
                widget.savedStateHolder.saveState(TrayWidgetID, registry.performSave())
            }
        }
    }
}
