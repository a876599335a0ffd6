/*
 * Inline-content tag whose content string becomes the appended inline-content id; hover state has
 * no effect on the output.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class IconTag(
    override val id: String,
    val content: String,
) : Tag {
    override val name = TagName.Icon

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.appendInlineContent(content)
    }
}
