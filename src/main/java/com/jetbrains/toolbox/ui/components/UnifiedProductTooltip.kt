/*
 * Renders tooltip text whose links, when clicked, are opened through the platform UriHandler. The
 * click handler is remembered for each handler, so recomposition reuses the same one.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler
import org.jetbrains.crystal.TaggedText

internal class UnifiedProductTooltip(private val tooltipText: String, private val uriHandler: UriHandler) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keying on uriHandler gives TaggedText a stable callback object across recompositions.
        val onClick = remember(uriHandler) {
            UnifiedProductLink(uriHandler)
        }
        TaggedText(tooltipText, onLinkClick = onClick)
    }
}

/**
 * Opens a link of the unified product's tooltip in the browser.
 */
internal class UnifiedProductLink(private val uriHandler: UriHandler) : (String) -> Unit {
    /**
     * Passes the link string unchanged to openUri.
     */
    override fun invoke(link: String) = uriHandler.openUri(link)
}
