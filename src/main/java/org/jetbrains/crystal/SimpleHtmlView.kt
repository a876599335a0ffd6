/*
 * Renders a small subset of HTML as Compose text and blocks. Jsoup parses the string as a body
 * fragment. Container then uses groupNodes to split the top-level nodes into runs of inline nodes
 * and single block elements. Each inline run becomes one Text built by appendNodes, which turns
 * bold, italic, code and link tags into spans. Block elements go to the Elements renderers by tag.
 * loadImage fetches image bytes through an ExternalResourceLoader such as the one in
 * LocalExternalResourceLoader.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Column
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.theme.MonospaceFontFamily
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.tinylog.kotlin.Logger

/**
 * Fetches the images that an HTML view shows.
 */
interface ExternalResourceLoader {
    /**
     * The bytes at [uri]; empty when they can't be had.
     */
    suspend fun load(uri: String): ByteArray
}

/**
 * The loader of the images in HTML views; without one, images show their alternative text.
 */
val LocalExternalResourceLoader = staticCompositionLocalOf<ExternalResourceLoader> {
    // This is a static local, so providing another loader recomposes the whole content under the
    // provider, not only the parts that read it.
    object : ExternalResourceLoader {
        override suspend fun load(uri: String): ByteArray = ByteArray(0)
    }
}

/**
 * Elements with these tags form groups of their own; every other element, such as span, b or a,
 * stays in an inline run. A top-level br renders nothing but still ends the current run, so the
 * text before and after it becomes two separate Texts.
 */
private val BlockTags = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "img", "pre", "br")

/**
 * Shows a small part of HTML: headers, paragraphs, lists, images and inline text with bold,
 * italic, code and links. Links open in the browser.
 */
@Composable
fun SimpleHtmlView(html: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.body1) {
    // Reparsed only when html changes; the body's child nodes are copied into a list.
    val nodes = remember(html) { Jsoup.parseBodyFragment(html).body().childNodes().toList() }
    Column(modifier) {
        Container(nodes, style)
    }
}

/**
 * Splits [nodes] into runs of inline nodes and single block nodes, in order.
 */
internal fun groupNodes(nodes: List<Node>): List<NodeGroup> {
    val groups = mutableListOf<NodeGroup>()
    var inline = mutableListOf<Node>()
    for (node in nodes) {
        if (node is Element && node.tagName() in BlockTags) {
            // A run is kept only if it holds something other than blank text, so whitespace
            // between blocks makes no empty Text. Example: a newline text node, p, text "hi ", b,
            // ul gives the p block, an inline run of "hi " and b, then the ul block; the leading
            // newline is dropped.
            if (inline.any { !(it is TextNode && it.isBlank) }) groups += NodeGroup(false, inline)
            inline = mutableListOf()
            groups += NodeGroup(true, listOf(node))
        } else {
            inline += node
        }
    }
    if (inline.any { !(it is TextNode && it.isBlank) }) groups += NodeGroup(false, inline)
    return groups
}

@Composable
internal fun Container(nodes: List<Node>, style: TextStyle = LocalTextStyle.current) {
    for (group in groupNodes(nodes)) {
        if (!group.isBlock) {
            Content(group.nodes, style)
            continue
        }
        // groupNodes puts exactly one element into every block group, so single() holds.
        val element = group.nodes.single() as Element
        // The header level is the tag's digit, so h3 gives 3. Lists hand only their element
        // children to Li, so text between items is dropped, and ul and ol are handled alike here.
        // A nested br renders nothing, and div recurses into Container.
        when (val tag = element.tagName()) {
            "h1", "h2", "h3", "h4", "h5", "h6" -> Elements.Header(tag.substring(1).toInt(), element.childNodes(), headerStyle(tag))
            "p", "pre" -> Elements.Paragraph(element.childNodes(), style)
            "ul", "ol" -> Column { for (item in element.children()) Elements.Li(item.childNodes(), style) }
            "li" -> Elements.Li(element.childNodes(), style)
            "img" -> Elements.Img(element)
            "br" -> {}
            else -> Container(element.childNodes(), style)
        }
    }
}

@Composable
private fun headerStyle(tag: String): TextStyle = with(MaterialTheme.typography) {
    when (tag) {
        "h1" -> h1
        "h2" -> h2
        "h3" -> h3
        "h4" -> h4
        "h5" -> h5
        else -> h6
    }
}

/**
 * Inline [nodes] as one text.
 */
@Composable
internal fun Content(nodes: List<Node>, style: TextStyle, modifier: Modifier = Modifier) {
    val uriHandler = LocalUriHandler.current
    val linkStyle = LocalLinkStyle.current
    // Link spans take their color and decoration from the theme's link style, read at each
    // composition.
    val links = TextLinkStyles(
        SpanStyle(color = linkStyle.color.current, textDecoration = linkStyle.textDecoration),
        SpanStyle(color = linkStyle.hoverColor.current, textDecoration = linkStyle.textDecoration),
    )
    val text = buildAnnotatedString {
        appendNodes(nodes, links) { uriHandler.openUri(it) }
    }
    Text(text, modifier, style = style)
}

/**
 * Walks the nodes depth first, and withStyle nests, so <b><i>x</i></b> makes x both bold and
 * italic. Nodes that are neither text nor elements add nothing, and unknown elements add only
 * their children's text.
 */
private fun AnnotatedString.Builder.appendNodes(nodes: List<Node>, links: TextLinkStyles, open: (String) -> Unit) {
    for (node in nodes) {
        when {
            node is TextNode -> append(node.text())
            node !is Element -> {}
            node.tagName() == "br" -> append('\n')
            node.tagName() in setOf("b", "strong") ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendNodes(node.childNodes(), links, open) }
            node.tagName() in setOf("i", "em") ->
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendNodes(node.childNodes(), links, open) }
            node.tagName() == "code" ->
                withStyle(SpanStyle(fontFamily = MonospaceFontFamily)) { appendNodes(node.childNodes(), links, open) }
            node.tagName() == "a" -> {
                val url = node.attr("href")
                // The listener replaces the default link handling, so the click goes through open;
                // a missing href gives an empty url.
                withLink(LinkAnnotation.Url(url, links) { open(url) }) { appendNodes(node.childNodes(), links, open) }
            }
            else -> appendNodes(node.childNodes(), links, open)
        }
    }
}

/**
 * The nearest list (ul or ol) that holds [node].
 */
internal fun parentList(node: Node): Element? =
    generateSequence(node.parent()) { it.parent() }.filterIsInstance<Element>().firstOrNull { it.tagName() in setOf("ul", "ol") }

internal val Node.imgAlt: String
    get() = attr("alt")

/**
 * Loads the image at the node's src into [data]; a failure leaves it empty.
 */
internal suspend fun loadImage(resources: ExternalResourceLoader, node: Node, data: MutableState<ByteArray>) {
    try {
        // absUrl resolves src against the document's base URI and gives an empty string when it
        // cannot, in which case the raw src is used. On failure, data keeps whatever it held
        // before.
        data.value = resources.load(node.absUrl("src").ifEmpty { node.attr("src") })
    } catch (e: Exception) {
        Logger.warn(e) { "Failed to load the image ${node.attr("src")}" }
    }
}
