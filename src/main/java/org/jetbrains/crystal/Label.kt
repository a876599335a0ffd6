/*
 * Renders text in the body1 style using the current content color, dimmed when disabled. The
 * String overload wraps its text in an AnnotatedString and delegates to the AnnotatedString
 * overload, which also accepts inline content.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Label(
        text = AnnotatedString(text),
        modifier = modifier,
        enabled = enabled
    )
}

@Composable
fun Label(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    inlineContent: Map<String, InlineTextContent> = mapOf()
) {
    val contentColor = LocalContentColor.current
    // Disabling halves the inherited alpha instead of setting a fixed value, so an alpha of 0.8
    // becomes 0.4.
    val color = if (enabled) contentColor else contentColor.copy(alpha = contentColor.alpha * 0.5f)

    Text(
        text = text,
        modifier = modifier,
        color = color,
        inlineContent = inlineContent,
        style = MaterialTheme.typography.body1
    )
}
