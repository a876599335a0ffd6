/*
 * Renders the current low-resource warning, if there is one, as a vertical block inside a row. The
 * block shows the title, joined with the first description line when there is one, then any
 * remaining lines indented, then an optional learn-more link. The warning is read from the shared
 * MutableState, so Compose redraws the block whenever that value changes, and nothing is drawn
 * while it is null.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.extensions.headTail
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit

class WarningMessageContent(private val lowResourcesWarningCopy: MutableState<LowResourceWarning?>, private val i18n: I18n) {
    @Composable
    operator fun RowScope.invoke() {
        val lowResourceWarning = lowResourcesWarningCopy.value ?: return
        // Splits the description into its first line and the remaining lines; when the result is
        // null, only the title is shown.
        val descLines: Pair<LocalizableString, List<LocalizableString>>? =
            lowResourceWarning.description.headTail()

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (descLines == null) {
                Text(lowResourceWarning.title.localize(i18n))
            } else {
                // The title and first line share one Text separated by ". ", so title T and head H
                // render as "T. H".
                Text(
                    "${lowResourceWarning.title.localize(i18n)}. ${
                        descLines.first.localize(
                            i18n
                        )
                    }"
                )
                // Indenting the remaining lines by 1.unit sets them apart as details under the
                // combined heading.
                Column(modifier = Modifier.padding(start = 1.unit), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    for (messageLine in descLines.second) {
                        Text(messageLine.localize(i18n))
                    }
                }
            }
            val infoLink = lowResourceWarning.infoLink
            if (infoLink != null) {
                // The link label goes through i18n.tr so it is translated like the localized title
                // and lines.
                Link(i18n.tr("Learn more"), url = infoLink)
            }
        }
    }
}
