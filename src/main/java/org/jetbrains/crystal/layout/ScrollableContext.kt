/*
 * Exposes a scrollable area's size and window position, converts window points to area-local ones,
 * and scrolls it.
 */
package org.jetbrains.crystal.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

interface ScrollableContext {

    val size: Size

    val positionInWindow: Offset

    fun positionInScrollable(pointInWindow: Offset): Offset = pointInWindow - positionInWindow

    suspend fun scrollBy(amount: Float): Float
}
