/*
 * Builds the header band by localizing the title once, then laying out the header row inside a
 * full-width HorizontalZebra with side and bottom padding.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize

import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun HeaderZebraContent(
    viewTitle: ViewTitle,
    i18n: I18n,
    gateway: Boolean
) {
    // Localized here so both the editable and read-only paths in HeaderRowContent receive the same
    // text.
    val headerText = viewTitle.title.localize(i18n)

    HorizontalZebra(
        getUnit(1),
        modifier = Modifier
            .padding(
                start = getUnit(2.5),
                top = getUnit(0),
                end = getUnit(2.5),
                bottom = getUnit(1)
            )
            .fillMaxWidth()
    ) {
        HeaderRowContent(viewTitle, gateway, headerText)
    }
}
