package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

/**
 * Reports to statistics that the widget window was shown
 */
internal class LogWindowShown(private val widget: TrayWidget) {
    suspend operator fun invoke() {
        // Each call logs one event, so call it once per showing.
        widget.statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.WIDGET)
    }
}
