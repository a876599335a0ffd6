package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.Alignment
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.desktop.TrayIcon
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetPosition
import com.jetbrains.toolbox.ui.tray.calcTrayWidgetSize
import java.lang.reflect.Proxy
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The tray widget's place: before any click on the tray icon, as at each start, the widget
 * opens at the screen's corner, not wherever the mouse was left (say on Quit in its menu, so that
 * each restart opened it further across the screen).
 */
class TrayWidgetPlaceTest {
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> error("${method.name} isn't called here") } as T

    @Test
    fun `before any click on the icon the widget opens at the screen's corner, not at the mouse`() {
        var shownAt: Point? = null
        val icon = TrayIcon(unused(), unused(), unused(), {}, { shownAt = it }, {}, emptyList(), CoroutineScope(Dispatchers.Unconfined))
        icon.show()
        val at = shownAt!!
        assertEquals(WindowPosition(Alignment.TopEnd), calcTrayWidgetPosition(at, calcTrayWidgetSize(at)))
    }
}
