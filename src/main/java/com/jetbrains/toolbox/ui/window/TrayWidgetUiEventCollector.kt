/*
 * Routes UI events to the tray widget: show, hide and close events each log a debug line and call
 * the matching widget method. Because emit suspends, the next event from the flow waits until that
 * widget call returns.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.UIEvent
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * Collects [UIEvent] to respective [TrayWidget] methods
 */
class TrayWidgetUiEventCollector(private val widget: TrayWidget) : FlowCollector<UIEvent> {

    override suspend fun emit(value: UIEvent) {
        // Any other event falls into the empty else branch and is dropped without logging.
        when (value) {
            UIEvent.ShowWindow -> {
                Logger.debug { "UIEvent.ShowWindow event received. Showing TrayWidget" }
                widget.showTrayWidget()
            }

            UIEvent.HideWindow -> {
                Logger.debug { "UIEvent.HideWindow event received. Hiding TrayWidget" }
                widget.hideTrayWidget()
            }

            UIEvent.CloseWindow -> {
                Logger.debug { "UIEvent.CloseWindow event received. Closing TrayWidget" }
                widget.closeTrayWidget()
            }

            else -> {}
        }
    }
}
