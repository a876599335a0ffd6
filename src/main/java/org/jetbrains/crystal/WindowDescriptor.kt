/*
 * Describes an AWT window to composables through its focus, visibility, position, size and bounds,
 * plus close and bring-to-front actions, supplied via LocalWindowDescriptor.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import java.awt.Window

interface WindowDescriptor {
    val isFocused: Boolean

    val window: Window

    var isVisible: Boolean

    var isMinimized: Boolean

    var position: WindowPosition

    val size: DpSize

    var bounds: DpRect

    fun close()

    fun toFront()
}

/**
 * Reading this without a provided value throws IllegalStateException from error().
 */
val LocalWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> =
    compositionLocalOf { error("No Window Descriptor provided") }
