package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable

/**
 * Content of the widget window that is used for preloading purposes only
 * **/
internal class PreloadWidgetContent(private val widget: TrayWidget) {
    /**
     * Composes the tray widget content once, with null as its argument.
     */
    @Composable
    operator fun invoke() = widget.ui.TrayWidgetContent(null)
}
