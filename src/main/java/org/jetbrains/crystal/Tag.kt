package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/**
 * One piece of a [TaggedText]: plain text, or the content of one `[name]...[/name]` tag.
 */
internal interface Tag {
    val id: String
    val name: TagName

    /**
     * Appends this piece to the text being built; [isHovered] tells whether the pointer is over
     * the text.
     */
    @Composable
    fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)
}
