/*
 * Declares composition locals that supply default menu, tooltip and link styles built from palette
 * colours and getUnit sizes. Components read them through current, and a CompositionLocalProvider
 * can replace any of them for one subtree.
 */
package org.jetbrains.crystal.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.crystal.geometry.getUnit

/**
 * The lambda builds this default only when no provider supplies a MenuStyle. The separate unsafe
 * indication and content colours come from the red status palette.
 */
val LocalMenuStyle = compositionLocalOf {
    MenuStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        indicationColor = CrystalPalette.General.dropdownHover,
        contentColor = ThemeColor(CrystalLightTheme.onBackground, CrystalDarkTheme.onBackground),
        cornerRadius = getUnit(1),
        itemPaddingValues = PaddingValues(getUnit(1.25), getUnit(0.25)),
        paddingValues = PaddingValues(getUnit(1.5), getUnit(1)),
        separatorColor = CrystalPalette.General.popupSeparator,
        separatorPadding = PaddingValues(getUnit(0), getUnit(0.75)),
        unsafeIndicationColor = CrystalPalette.Statuses.red20,
        unsafeContentColor = CrystalPalette.Statuses.red
    )
}

/**
 * TooltipStyle allows a null borderColor, but this default always sets one from the palette.
 */
val LocalTooltipStyle = compositionLocalOf {
    TooltipStyle(
        backgroundColor = CrystalPalette.General.popupBackground,
        contentColor = ThemeColor(CrystalLightTheme.onBackground, CrystalDarkTheme.onBackground),
        borderColor = CrystalPalette.General.popupBorder,
        cornerRadius = getUnit(0.25),
        paddingValues = PaddingValues(getUnit(1), getUnit(0.75))
    )
}

/**
 * TextDecoration.None sets no underline, so this default tells links apart from plain text by
 * color and hoverColor.
 */
val LocalLinkStyle = compositionLocalOf {
    LinkStyle(
        color = CrystalPalette.Blues.secondaryAccent,
        hoverColor = CrystalPalette.Blues.secondaryAccentHover,
        textDecoration = TextDecoration.None
    )
}
