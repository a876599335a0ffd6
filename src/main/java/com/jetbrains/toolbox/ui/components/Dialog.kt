/*
 * Wraps the crystal dialog composable, passing every argument through unchanged except the
 * modifier, which first gains a one-dp border drawn in borderColor with the dialog shape. The
 * color parameters default to DialogColors getters, which are composable, so those defaults are
 * read from the composition where Dialog is called.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Dialog as CrystalDialog

@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = DialogColors.background,
    contentColor: Color = DialogColors.content,
    skrimColor: Color = DialogColors.skrim,
    borderColor: Color = DialogColors.border,
    dismissButton: String? = null,
    onDismissAction: (EventGenerator) -> Unit = {},
    titleContent: (@Composable () -> Unit)? = null,
    footerContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    CrystalDialog(
        primaryButton = primaryButton,
        onPrimaryAction = onPrimaryAction,
        modifier = Modifier.border(1.dp, borderColor, DialogShape()).then(modifier),
        enabled = enabled,
        danger = danger,
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        skrimColor = skrimColor,
        dismissButton = dismissButton,
        onDismissAction = onDismissAction,
        titleContent = titleContent,
        footerContent = footerContent,
        content = content
    )
}
