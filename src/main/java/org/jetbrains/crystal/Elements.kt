/*
 * Renders parsed HTML nodes as Compose elements: headers, paragraphs, list items and images.
 * Headers and paragraphs derive a top-only padding from font size times a per-tag ratio and pass
 * the nodes to Content. List items place a computed bullet or number beside a column that renders
 * the item's nodes. Images hold loaded bytes in remembered state, decode them on each change, and
 * animate GIFs at a size worked out from attributes, aspect ratio and window width.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

internal class Elements {
    companion object {
        @Composable
        fun Header(level: Int, nodes: List<Node>, style: TextStyle) {
            val headerColor =
                if (MaterialTheme.colors.isLight) CrystalPalette.General.primaryText.current else CrystalPalette.Grays.white100
            WithContentColor(headerColor) {
                // getValue throws for a level with no "h" entry, so only levels 1 to 6 work; an h2
                // at 24sp gets 24 × 0.83 = 19.92dp on top.
                val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("h$level"))
                Content(nodes, style, modifier = Modifier.padding(padding))
            }
        }

        @Composable
        fun Paragraph(nodes: List<Node>, style: TextStyle) {
            val padding = verticalPaddings(style.fontSize.value, paddingRatios.getValue("p"))
            Content(nodes, style, modifier = Modifier.padding(padding))
        }

        @Composable
        fun Li(nodes: List<Node>, style: TextStyle) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The bullet is taken from the first node only, so the marker depends on where
                // that node sits in the tree.
                Content(
                    listOf(TextNode(computeListBullet(nodes.firstOrNull()))), style,
                    modifier = Modifier.padding(end = 1.unit)
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Container(nodes)
                }
            }
        }

        /**
         * Returns an empty string when there is no node or parentList finds no list. Inside an
         * "ol" this yields a 1-based number, so a node in the third li gets "3.". Other lists get
         * "◦" when nested in an li and "•" otherwise.
         */
        private fun computeListBullet(node: Node?): String {
            if (node == null) return ""
            val list = parentList(node) ?: return ""
            return when (list.tagName()) {
                "ol" -> {
                    // Only li children are counted, so other child tags do not shift the
                    // numbering.
                    val allItems = list.children().filter { it.tagName() == "li" }
                    "${allItems.indexOf(node.parent()) + 1}."
                }

                else -> if (list.parent()?.tagName() == "li") "◦" else "•"
            }
        }

        @Composable
        fun Img(node: Node) {
            val resources = LocalExternalResourceLoader.current
            val windowWidth = LocalWindowDescriptor.current.size.width
            // Starts as an empty array and is handed to loadImage below; each new value re-runs
            // the decode.
            val data = remember { mutableStateOf(ByteArray(0)) }
            // Decoded once per loaded bytes; null while no bytes have arrived, or when they cannot be decoded.
            val bitmap = remember(data.value) { runCatching { Image.makeFromEncoded(data.value) }.getOrNull() }
            // Until the loaded bytes arrive, or if they stay empty or cannot be decoded, the alt text is shown.
            if (bitmap == null) {
                Text(node.imgAlt)
            } else {
                val srcAbsolute = node.attr("src")
                when {
                    srcAbsolute.endsWith(".gif") -> {
                        val aspectRatio = bitmap.width.toFloat() / bitmap.height
                        val requestedWidth = node.attr("width").toIntOrNull()?.dp
                        val requestedHeight = node.attr("height").toIntOrNull()?.dp
                        // Width comes from the width attribute, else from height times aspect
                        // ratio, else from the pixel width read as dp. It is then capped at window
                        // width minus 8 units. A 200×100 bitmap with height="50" gives 100dp by
                        // 50dp.
                        val width = (requestedWidth ?: requestedHeight?.let { it * aspectRatio }
                        ?: bitmap.width.dp).coerceAtMost(windowWidth - 8.unit)
                        val height = width / aspectRatio
                        val scaleX: Float
                        val scaleY: Float
                        // The scales map intrinsic bitmap pixels onto the target size in device
                        // pixels, so a 100dp box at density 2 over 200 pixels gives 1.0.
                        with(LocalDensity.current) {
                            scaleX = width.toPx() / bitmap.width
                            scaleY = height.toPx() / bitmap.height
                        }
                        // The animation gets its own codec built from the same bytes as the
                        // decoded still image.
                        GifAnimation(
                            Codec.makeFromData(Data.makeFromBytes(data.value)),
                            scaleX, scaleY,
                            Modifier.size(width, height)
                        )
                    }

                    else -> {
                        androidx.compose.foundation.Image(bitmap.toComposeImageBitmap(), node.attr("alt"))
                    }

                }
            }
            // Keyed on Unit, so the load starts once when Img enters composition and not on each
            // recomposition.
            LaunchedEffect(Unit) {
                loadImage(resources, node, data)
            }
        }

        private val paddingRatios = mapOf(
            "h1" to .67f,
            "h2" to .83f,
            "h3" to 1f,
            "h4" to 1.33f,
            "h5" to 1.67f,
            "h6" to 2.33f,
            "p" to .25f
        )


        /**
         * Only top spacing is produced; bottom is always zero.
         */
        private fun verticalPaddings(fontSize: Float, ratio: Float): PaddingValues =
            PaddingValues(top = (fontSize * ratio).dp, bottom = 0.dp)
    }
}
