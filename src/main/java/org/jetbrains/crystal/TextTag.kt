/*
 * Tag that appends its fixed content to the annotated string, with no styling of its own.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** Simple clear text */
internal class TextTag(
    override val id: String,
    val content: String,
) : Tag {
    override val name: TagName = TagName.Text

    @Composable
    override fun annotate(
        builder: AnnotatedString.Builder,
        isHovered: Boolean
    ) {
        // This is a plain append, so isHovered has no effect on the output.
        builder.append(content)
    }
}
