/*
 * Holds a link's theme colors for normal and hover states, plus its text decoration.
 */
package org.jetbrains.crystal.theme

import androidx.compose.ui.text.style.TextDecoration

data class LinkStyle(
    val color: ThemeColor,
    val hoverColor: ThemeColor,
    val textDecoration: TextDecoration
)
