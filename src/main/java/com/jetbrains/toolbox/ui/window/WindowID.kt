package com.jetbrains.toolbox.ui.window

/**
 * Names a window, so that its navigation stack and saved state can be kept between its shows.
 */
open class WindowID(val name: String) {
    override fun toString(): String = name
}
