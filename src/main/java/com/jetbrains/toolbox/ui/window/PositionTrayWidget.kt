package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import org.jetbrains.crystal.WindowDescriptor

/**
 * Places the widget window [descriptor] relative to the tray icon at [trayLocation].
 * **/
internal class PositionTrayWidget(
    private val descriptor: WindowDescriptor,
    private val trayLocation: Point
) {

    suspend operator fun invoke() {
        // The position depends on the current window size, so this must run again after a resize.
        descriptor.position = calcTrayWidgetPosition(trayLocation, descriptor.size)
    }
}
