package com.jetbrains.toolbox.ui.window

import com.jetbrains.WindowDecorations

/**
 * The native title bar behind a window's own header: the header's empty parts hand their pointer
 * events to it, so that the window can be dragged by them.
 */
class CustomHeaderInfo(private val titleBar: WindowDecorations.CustomTitleBar) {
    /** The title bar's height, in dp. */
    val height: Float
        get() = titleBar.height

    fun passEventToNative() {
        titleBar.forceHitTest(false)
    }
}
