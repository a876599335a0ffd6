package org.jetbrains.crystal.decorations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

val defaultIndicationCornerRadius = getUnit(0.5)

private val DefaultIndicationColor = CrystalPalette.General.hover

/**
 * Creates a default indication factory for interactive components.
 *
 * The indication displays as a rounded rectangle filled with the background color
 * while the component is pressed, hovered or focused.
 *
 * @param cornerRadius The radius of the rounded corners for the indication shape. Defaults to [defaultIndicationCornerRadius].
 * @param backgroundColor The color of the background rectangle. Defaults to [DefaultIndicationColor].
 *
 * @return A [DefaultIndicationFactory] that creates [DefaultIndicationNode] instances.
 */
@Composable
fun rememberDefaultIndication(
    cornerRadius: Dp = defaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultIndicationColor,
): DefaultIndicationFactory {
    // Resolving the theme color here makes it a remember key, so a theme change yields a new
    // factory.
    val currentBackgroundColor = backgroundColor.current

    // Because factories compare by identity, keeping one instance across recompositions avoids
    // treating the indication as changed.
    return remember(currentBackgroundColor, cornerRadius) {
        DefaultIndicationFactory(
            backgroundColor = currentBackgroundColor,
            cornerRadius = cornerRadius,
        )
    }
}
