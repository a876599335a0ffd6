/*
 * Implements ScrollableContext over a Compose ScrollState, with size and position kept as
 * reassignable properties.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

internal class ScrollableContextImpl(
    override var size: Size,
    override var positionInWindow: Offset,
    private val scrollState: ScrollState
) : ScrollableContext {

    /**
     * Returns the distance consumed, or 0 without scrolling if a scroll is already in progress.
     */
    override suspend fun scrollBy(amount: Float): Float =
        if (scrollState.isScrollInProgress) {
            0F
        } else {
            scrollState.scrollBy(amount)
        }
}
