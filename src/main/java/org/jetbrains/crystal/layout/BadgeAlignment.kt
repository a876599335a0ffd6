/*
 * Names the four corners a badge can sit in and maps each one to the matching Compose Alignment
 * constant.
 */
package org.jetbrains.crystal.layout

import androidx.compose.ui.Alignment

enum class BadgeAlignment {
    TopStart, TopEnd, BottomStart, BottomEnd;

    fun toAlignment(): Alignment {
        return when (this) {
            TopStart -> Alignment.TopStart
            TopEnd -> Alignment.TopEnd
            BottomStart -> Alignment.BottomStart
            BottomEnd -> Alignment.BottomEnd
        }
    }
}
