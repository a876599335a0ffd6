/*
 * Appends a clickable link to an AnnotatedString being built, taking the URL and the visible text
 * from content. For external links it also adds an inline icon placeholder whose id depends on
 * hover state. Link colors come from LocalLinkStyle, and clicks pass the URL to onLinkClick.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.withLink
import org.jetbrains.crystal.theme.LocalLinkStyle

internal class LinkTag(
    override val id: String,
    val content: String,
    private val external: Boolean,
    private val onLinkClick: ((String) -> Unit)?
) : Tag {
    override val name = TagName.Url

    companion object

    @Composable
    override fun annotate(
        builder: AnnotatedString.Builder,
        isHovered: Boolean,
    ) {
        // "a|b" gives url a and text b, "a" uses a for both, and with "a|b|c" everything after the
        // second bar is dropped.
        val (url, text) = content.split('|').let {
            it[0] to (if (it.size > 1) it[1] else it[0])
        }

        val colors = LocalLinkStyle.current
        val link = SpanStyle(color = colors.color.current, textDecoration = colors.textDecoration)
        val hoverLink = SpanStyle(color = colors.hoverColor.current, textDecoration = link.textDecoration)
        // The hovered style is reused for the focused, hovered and pressed states.
        val linkStyles = TextLinkStyles(link, hoverLink, hoverLink, hoverLink)
        // Keyed on this tag and the URL so the listener is rebuilt when either changes; a null
        // onLinkClick makes the listener do nothing.
        val listener = remember(this, url) { LinkInteractionListener { onLinkClick?.invoke(url) } }

        builder.withLink(LinkAnnotation.Url(url, linkStyles, listener)) {
            append(text)
            if (external) {
                // The non-breaking space keeps the icon on the same line as the link's last word.
                append('\u00A0')
                // These ids resolve only if the Text receiving this string has matching keys in
                // its inlineContent map.
                appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
            }
        }
    }
}
