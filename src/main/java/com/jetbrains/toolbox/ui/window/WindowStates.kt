/*
 * Turns an AWT window's focus and bounds into Compose state that content can read and, for bounds,
 * also write. Each function attaches a listener that copies the window's AWT events into a
 * mutableStateOf. The title lambda is called only when a debug log line is built.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.dp
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.tinylog.kotlin.Logger

/**
 * Whether the window has the focus, kept up to date by its focus events; [title] names the window
 * in the log.
 */
internal fun Window.createFocusedState(title: () -> String): State<Boolean> {
    // The state is seeded with the window's current focus, so it is right before the first focus
    // event arrives.
    val state = mutableStateOf(isFocused)
    addWindowFocusListener(object : WindowAdapter() {
        override fun windowGainedFocus(e: WindowEvent) {
            Logger.debug { "Window ${title()} gained focus" }
            state.value = true
        }

        override fun windowLostFocus(e: WindowEvent) {
            Logger.debug { "Window ${title()} lost focus" }
            state.value = false
        }
    })
    return state
}

/**
 * The window's bounds in dp, starting at [initial]. Moving or resizing the window updates it;
 * setting it moves and resizes the window on the UI thread.
 */
internal fun Window.createBoundsState(initial: DpRect, coroutineScope: CoroutineScope, title: () -> String): MutableState<DpRect> {
    val window = this
    val bounds = mutableStateOf(initial)
    addComponentListener(object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = update()
        override fun componentResized(e: ComponentEvent) = update()

        private fun update() {
            // AWT pixels are taken as dp one to one, and the rect stores right and bottom edges. A
            // window at 100,50 sized 800 by 600 becomes DpRect(100, 50, 900, 650).
            bounds.value = DpRect(window.x.dp, window.y.dp, (window.x + window.width).dp, (window.y + window.height).dp)
        }
    })
    return object : MutableState<DpRect> {
        override var value: DpRect
            get() = bounds.value
            set(value) {
                // The state changes at once, before the window moves. The component listener then
                // writes the bounds AWT actually applied back into the state.
                bounds.value = value
                // AWT window changes are made on the Swing event thread, so setBounds is posted
                // there.
                coroutineScope.launch(Dispatchers.Swing) {
                    Logger.debug { "Window ${title()} bounds set to $value" }
                    // Width and height come from the edge differences, rounded: DpRect(100.4, 50,
                    // 900.6, 650) sets bounds 100, 50, 800, 600.
                    window.setBounds(
                        value.left.value.roundToInt(),
                        value.top.value.roundToInt(),
                        (value.right - value.left).value.roundToInt(),
                        (value.bottom - value.top).value.roundToInt(),
                    )
                }
            }

        override fun component1(): DpRect = value
        // The destructured setter goes through value, so it also moves the window.
        override fun component2(): (DpRect) -> Unit = { value = it }
    }
}
