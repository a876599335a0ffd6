/*
 * Lays out one avatar per badge alignment, each with a notification badge at that alignment, so
 * all alignments can be compared side by side.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

/**
 * Widget under test:
 * [WithBadge]
 *
 * Row which represents [WithBadge] components - alongside appropriate [Avatar].
 */
@Composable
fun RowScope.KitchenSinkBadgeRow() {
    // entries lists every enum constant in declaration order, so a new alignment gets its own
    // avatar here without changing this code.
    BadgeAlignment.entries.forEach {
        WithBadge(
            badge = Badge.Notification,
            alignment = it
        ) {
            Avatar(
                it.toString(),
                avatarShape = MaterialTheme.shapes.small
            )
        }
    }

}
