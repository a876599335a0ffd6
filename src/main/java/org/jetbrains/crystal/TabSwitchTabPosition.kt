/*
 * Records a tab's horizontal placement in dp and derives its right edge, with equality and hashing
 * based on left and width so that position lists compare by content.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
internal class TabSwitchTabPosition(val left: Dp, val width: Dp) {
    val right: Dp get() = left + width
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TabSwitchTabPosition) return false
        return left == other.left && width == other.width
    }

    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + width.hashCode()
        return result
    }

    override fun toString(): String {
        return "TabPosition(left=$left, right=$right, width=$width)"
    }
}
