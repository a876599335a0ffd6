/*
 * Turns a string with bracket tags into one styled Text. parseTags uses a regex to cut the string
 * into Tag objects and binds the click handlers into them. On each composition, every tag appends
 * itself to an AnnotatedString along with the current hover state, and the inline content maps
 * icon ids to composables. Hover is tracked for the whole Text, not per tag.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys

import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * The back-reference makes a tag end only at a closing tag of the same name, and the lazy group
 * ends it at the first such tag: "[b]a[/b] [b]c[/b]" gives two bold pieces. In
 * "[b][pre]x[/pre][/b]" the inner tag stays raw text inside the bold piece. DOT_MATCHES_ALL lets a
 * tag span lines.
 */
private val TagPattern = Regex("""\[(pre|b|url|link|icon)](.*?)\[/\1]""", RegexOption.DOT_MATCHES_ALL)

/**
 * Splits [text] into its plain pieces and its tags: `[b]bold[/b]`, `[pre]code[/pre]`,
 * `[url]address|text[/url]` (an external link), `[link]text[/link]` (an action in the program)
 * and `[icon]id[/icon]` (an inline icon). Tags don't nest; an unclosed tag stays plain text.
 */
internal fun parseTags(
    text: String,
    onUrlClick: ((String) -> Unit)? = null,
    onTagClick: ((String) -> Unit)? = null,
): List<Tag> {
    val tags = mutableListOf<Tag>()
    var start = 0
    for (match in TagPattern.findAll(text)) {
        if (match.range.first > start) {
            // Ids are each piece's position in the list: "Hi [b]you[/b]!" gives text "0", bold "1"
            // and text "2".
            tags += TextTag("${tags.size}", text.substring(start, match.range.first))
        }
        val id = "${tags.size}"
        val content = match.groupValues[2]
        tags += when (match.groupValues[1]) {
            TagName.Preformatted.rawName -> PreformattedTag(id, content)
            TagName.Bold.rawName -> BoldTag(id, content)
            TagName.Url.rawName -> LinkTag(id, content, external = true, onLinkClick = onUrlClick)
            TagName.Link.rawName -> LinkTag(id, content, external = false, onLinkClick = onTagClick)
            else -> IconTag(id, content)
        }
        // range.last is inclusive, so the next plain piece starts one past it.
        start = match.range.last + 1
    }
    if (start < text.length) {
        tags += TextTag("${tags.size}", text.substring(start))
    }
    return tags
}

private class BoldTag(override val id: String, val content: String) : Tag {
    override val name: TagName = TagName.Bold

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // The pushed span carries every span attribute of LocalTextStyle, not only the weight; pop
        // ends it so later pieces are not bold.
        builder.pushStyle(LocalTextStyle.current.copy(fontWeight = FontWeight.Bold).toSpanStyle())
        builder.append(content)
        builder.pop()
    }
}

/**
 * A text with tags (see [parseTags]). A url opens in the browser unless [onLinkClick] takes it;
 * a `[link]` calls [onTagClick] with its text. [icons] (or [tags], given a modifier) draws the
 * `[icon]` tags by their id.
 */
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    icons: Map<String, @Composable () -> Unit> = emptyMap(),
    tags: Map<String, @Composable (Modifier) -> Unit> = emptyMap(),
    onLinkClick: ((String) -> Unit)? = null,
    onTagClick: (String) -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Reparsed when the text or either handler changes, so passing a new lambda on every call
    // causes a reparse each time. Without onLinkClick, urls go to the URI handler.
    val parsedTags = remember(text, onLinkClick, onTagClick) {
        parseTags(text, onLinkClick ?: { uriHandler.openUri(it) }, onTagClick)
    }
    val annotated = buildAnnotatedString {
        for (tag in parsedTags) tag.annotate(this, hovered)
    }
    val linkStyle = LocalLinkStyle.current
    val iconPlaceholder = Placeholder(1.2.em, 1.2.em, PlaceholderVerticalAlign.Center)
    // The maps are joined with +, so for a shared key the tags entry wins over icons, and the two
    // external-link entries win over both.
    val inlineContent = icons.mapValues { (_, icon) -> InlineTextContent(iconPlaceholder) { icon() } } +
        tags.mapValues { (_, icon) -> InlineTextContent(iconPlaceholder) { icon(Modifier) } } +
        mapOf(
            "external-link" to InlineTextContent(iconPlaceholder) {
                Icon(CrystalImageKeys.externalLink, null, tint = linkStyle.color.current)
            },
            "external-link-hovered" to InlineTextContent(iconPlaceholder) {
                Icon(CrystalImageKeys.externalLink, null, tint = linkStyle.hoverColor.current)
            },
        )
    // Hover anywhere over the text counts, so every tag sees the same hovered flag.
    Text(annotated, modifier.hoverable(interactionSource), style = style, inlineContent = inlineContent)
}
