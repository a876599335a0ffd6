/*
 * Shows release notes as HTML in a scrolling column, or a placeholder line when there are none,
 * followed by an optional link to the full notes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollableLayout

/**
 * The release notes of a build: their text, and the link to the full notes when the feed gives
 * one.
 */
@Composable
fun WhatsNewContent(whatsNew: WhatsNew?, modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    VerticalScrollableLayout(modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
            val html = whatsNew?.fullHtml
            // A null whatsNew, a null fullHtml and blank HTML all lead to the placeholder.
            // isNullOrBlank also smart-casts html to non-null for SimpleHtmlView.
            if (html.isNullOrBlank()) SecondaryText(i18n.tr("No release notes for this version"))
            else SimpleHtmlView(html)
            // The link does not depend on the HTML, so a feed that has only a link shows the
            // placeholder and the link together.
            whatsNew?.link?.let { Link(i18n.tr("Full release notes"), url = it, external = true) }
        }
    }
}
