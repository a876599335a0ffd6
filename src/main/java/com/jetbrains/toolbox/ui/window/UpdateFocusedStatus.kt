package com.jetbrains.toolbox.ui.window

import org.jetbrains.crystal.WindowDescriptor

/**
 * Updates [WindowManager] focused status when [WindowDescriptor] focused status changes
 * */
class UpdateFocusedStatus(private val widget: TrayWidget, private val descriptor: WindowDescriptor) {
    suspend operator fun invoke() {
        // isFocused is read when this runs, so the manager only sees changes when it is invoked.
        widget.mutableWindowManager.updateWindowFocusedStatus(windowFocused = descriptor.isFocused)
    }
}
