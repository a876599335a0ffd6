/*
 * When density changes, compares the container width from WindowInfo with the descriptor's window
 * width in pixels and, if they differ, scales the container size so its width matches that pixel
 * width. The new size is written by reflection into the delegated state behind containerSize, and
 * any failure is only logged.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.IntSize

import org.tinylog.kotlin.Logger

/**
 * Fixes [WindowInfo.containerSize] in Compose window.
 */
@Composable
fun WindowContainerSizeFixer() {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    val windowContainerSize = windowInfo.containerSize
    val windowSize = LocalWindowDescriptor.current.size
    // Keyed on density, so the check reruns only when density changes, using sizes captured at
    // that composition.
    LaunchedEffect(density) {
        val containerWidth = windowContainerSize.width
        val densityAwareWindowWidth = with(density) { windowSize.width.roundToPx() }
        // The zero check prevents division by zero in the ratio.
        if (densityAwareWindowWidth != 0 && containerWidth != densityAwareWindowWidth) {
            val widthRatio = containerWidth.toFloat() / densityAwareWindowWidth
            // Example: container 2000x1500 and window 1000px give ratio 2.0, so the new size is
            // 1000x750.
            val width = (containerWidth / widthRatio).toInt()
            val height = (windowContainerSize.height / widthRatio).toInt()
            updateWindowContainerSize(windowInfo, IntSize(width, height))
        }
    }
}

// Writes the new size into the private delegated state backing WindowInfo.containerSize.
private fun updateWindowContainerSize(windowInfo: WindowInfo, newSize: IntSize) {
    try {
        val containerSizeField =
            windowInfo.javaClass.declaredFields.firstOrNull { it.type == MutableState::class.java && it.name == "containerSize\$delegate" }
        if (containerSizeField != null) {
            containerSizeField.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val containerSizeState = containerSizeField.get(windowInfo) as MutableState<IntSize>
            containerSizeState.value = newSize
        }
    } catch (e: Exception) {
        Logger.warn(e, "Failed to update the window container size")
    }
}
