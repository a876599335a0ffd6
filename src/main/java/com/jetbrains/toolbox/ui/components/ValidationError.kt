package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A field's validation message, in the error colour; it shows only while the field it belongs to
 * has the focus, so that typing is not met with errors elsewhere.
 */
@Composable
fun ValidationError(isParentFocused: Boolean, errorText: String, modifier: Modifier = Modifier) {
    if (!isParentFocused) return
    SecondaryText(errorText, modifier, color = CrystalPalette.Statuses.red.current)
}
