package org.jetbrains.crystal.input

import java.awt.event.KeyEvent
import org.jetbrains.skiko.hostOs

/**
 * The modifier of the usual shortcuts: Cmd on macOS, Ctrl elsewhere.
 */
val CONTROL_OR_META: Int = if (hostOs.isMacOS) KeyEvent.VK_META else KeyEvent.VK_CONTROL

/**
 * The AWT key code of the digit key [digit] (0 to 9).
 */
fun VK(digit: Int): Int = KeyEvent.VK_0 + digit
