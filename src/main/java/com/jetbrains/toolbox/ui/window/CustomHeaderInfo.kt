package com.jetbrains.toolbox.ui.window

import com.jetbrains.WindowDecorations

/**
 * The native title bar behind a window's own header: the header's empty parts hand their pointer
 * events to it, so that the window can be dragged by them.
 */
class CustomHeaderInfo(private val titleBar: WindowDecorations.CustomTitleBar) {
    fun passEventToNative() {
        titleBar.forceHitTest(false)
    }
}
