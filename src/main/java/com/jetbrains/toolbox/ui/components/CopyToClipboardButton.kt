/*
 * An icon button that writes a fixed string to the system clipboard when it is clicked.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.crystal.images.CrystalImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit

/**
 * The height and width of the copy button.
 */
val COPY_BUTTON_SIZE = 3.unit

/**
 * A small button that puts [textToCopy] on the clipboard.
 */
@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
) {
    // Read during composition, because a composition local can't be read inside the click
    // callback.
    val clipboard = LocalClipboardManager.current
    IconButton(
        key = CrystalImageKeys.copy,
        contentDescription = contentDescription,
        modifier = modifier,
        size = COPY_BUTTON_SIZE,
        tint = color ?: androidx.compose.material.LocalContentColor.current,
    ) {
        // Replaces whatever the clipboard held with the plain text, carrying no styles.
        clipboard.setText(AnnotatedString(textToCopy))
    }
}
