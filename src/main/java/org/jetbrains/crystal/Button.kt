package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.material.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys

import org.jetbrains.crystal.geometry.u
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

/**
 * The sizes are in u units. The large padding is (3.u, 1.u) horizontal and vertical, against
 * (1.5.u, 0.5.u) for the default.
 */
private val DefaultShape = RoundedCornerShape(0.5.u)
private val DefaultPaddingValues = PaddingValues(1.5.u, 0.5.u)
private val LargePaddingValues = PaddingValues(3.u, 1.u)
private val DefaultMinHeight = 3.u
private val LargeMinHeight = 4.u

private val PrimaryBackgroundColor = CrystalPalette.Blues.primaryAccent
private val PrimaryHoveredBackgroundColor = CrystalPalette.Blues.primaryAccentHover
private val PrimaryContentColor = CrystalPalette.Grays.white93

private val SecondaryBackgroundColor = Color.Transparent
private val SecondaryHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val SecondaryContentColor = ThemeColor(CrystalPalette.Grays.black90, CrystalPalette.Grays.white93)
private val SecondaryBorderColor = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white26)

private val TextBackgroundColor = Color.Transparent
private val TextHoveredBackgroundColor = ThemeColor(CrystalPalette.Grays.black6, CrystalPalette.Grays.white7)
private val TextContentColor = CrystalPalette.Blues.secondaryAccent

private val DangerContentColor = CrystalPalette.Statuses.red

/**
 * The default button with a text content.
 *
 * @param textContent the text of the button.
 * @param modifier the [Modifier] of the button.
 * @param enabled is the button clickable.
 * @param primary should the button be filled with primary-priority color.
 * @param text should the button be a text button without a border.
 * @param danger should the content of a text or outlined button use the danger color.
 * @param large the size of the button. If false, it will use default paddings and min height, else
 * it will use paddings of (3.u, 1.u) and a larger min height.
 * @param padding of the internal content of the button.
 * @param shape of the container of the button.
 * @param contentStyle the default [TextStyle] for the text of the button.
 * @param colors [ButtonColors] that will be used to resolve the colors for this button in different states.
 * See [ButtonDefaults.buttonColors].
 * @param onClick will be called when the user clicks the button.
 */
@Composable
public fun Button(
    textContent: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    text: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    onClick: () -> Unit
) = Button(
    onClick,
    modifier,
    enabled,
    primary,
    text,
    danger,
    large,
    padding,
    shape,
    contentStyle,
    colors
) {
    // The text picks up contentStyle through LocalTextStyle, which Button provides around its
    // content.
    Text(textContent)
}

/**
 * The default button.
 *
 * @param onClick will be called when the user clicks the button.
 * @param modifier the [Modifier] of the button.
 * @param enabled is the button clickable.
 * @param primary should the button be filled with primary-priority color.
 * @param text should the button be a text button without a border.
 * @param danger should the content of a text or outlined button use the danger color.
 * @param large the size of the button. If false, it will use default paddings and min height, else
 * it will use paddings of (3.u, 1.u) and a larger min height.
 * @param padding of the internal content of the button.
 * @param shape of the container of the button.
 * @param contentStyle the default [TextStyle] for the text of the button.
 * @param colors [ButtonColors] that will be used to resolve the colors for this button in different states.  See [ButtonDefaults.buttonColors].
 * @param content of the button.
 */
@Composable
public fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    text: Boolean = false,
    danger: Boolean = false,
    large: Boolean = false,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    shape: CornerBasedShape = DefaultShape,
    contentStyle: TextStyle = MaterialTheme.typography.body2,
    colors: ButtonColors? = null,
    content: @Composable () -> Unit
) {
    // ButtonLayout receives this same source and hands it to clickable, so the hover, press and
    // focus states read here come from the real clickable. A separate source would never change.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The order of the branches matters: primary wins over text, and danger is ignored for primary
    // buttons.
    when {
        primary -> {
            val targetBackgroundColor = when {
                // A disabled primary button halves the palette alpha, for example 1.0 becomes 0.5.
                !enabled -> PrimaryBackgroundColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
                isHovered || isPressed || isFocused -> PrimaryHoveredBackgroundColor.current
                else -> PrimaryBackgroundColor.current
            }

            // When enabled, colour changes fade over 100 ms. When disabled, they snap, so
            // disabling shows no fade.
            val backgroundColor by animateColorAsState(targetBackgroundColor, if (enabled) tween(100) else snap())

            // A caller's colors replace every computed colour, including the animated hover
            // background.
            val buttonColors = colors ?: ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = PrimaryContentColor,
                disabledBackgroundColor = backgroundColor,
                disabledContentColor = PrimaryContentColor.copy(alpha = PrimaryContentColor.alpha * 0.5f)
            )

            ButtonLayout(onClick, modifier, enabled, large, padding = padding, shape = shape, colors = buttonColors, interactionSource = interactionSource) {
                // CompositionLocalProvider replaces LocalTextStyle outright instead of merging.
                // contentStyle therefore hides the button typography that ButtonLayout provides.
                CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                    content()
                }
            }
        }
        text -> {
            val targetBackgroundColor = when {
                isHovered || isPressed || isFocused -> TextHoveredBackgroundColor.current
                else -> TextBackgroundColor
            }

            // The text button's background ignores enabled, so only the content colour shows the
            // disabled state.
            val backgroundColor by animateColorAsState(targetBackgroundColor, if (enabled) tween(100) else snap())

            val buttonColors = colors ?: if (danger) ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                contentColor = DangerContentColor.current,
                disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            ) else ButtonDefaults.textButtonColors(
                backgroundColor = backgroundColor,
                contentColor = TextContentColor.current,
                disabledContentColor = TextContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            )

            ButtonLayout(onClick, modifier, enabled, large, padding = padding, shape = shape, colors = buttonColors, interactionSource = interactionSource) {
                CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                    content()
                }
            }
        }
        else -> {
            val targetBackgroundColor = when {
                isHovered || isPressed || isFocused -> SecondaryHoveredBackgroundColor.current
                else -> SecondaryBackgroundColor
            }

            val backgroundColor by animateColorAsState(targetBackgroundColor, if (enabled) tween(100) else snap())
            // A disabled outlined button halves the border alpha, for example 1.0 becomes 0.5, to
            // match the content colour.
            val borderColorAlpha = if (enabled) 1f else 0.5f
            val stroke = BorderStroke(1.dp, SecondaryBorderColor.current.let { it.copy(alpha = it.alpha * borderColorAlpha) })

            val buttonColors = colors ?: if (danger) ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = DangerContentColor.current,
                disabledContentColor = DangerContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            ) else ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = SecondaryContentColor.current,
                disabledContentColor = SecondaryContentColor.current.let { it.copy(alpha = it.alpha * 0.5f) }
            )

            // Only the outlined variant passes a border, so the primary and text buttons keep
            // border = null.
            ButtonLayout(onClick, modifier, enabled, large, border = stroke, padding = padding, shape = shape, colors = buttonColors, interactionSource = interactionSource) {
                CompositionLocalProvider(LocalTextStyle provides contentStyle) {
                    content()
                }
            }
        }
    }
}

/**
 * An outlined button with the content followed by an expand icon.
 */
@Composable
public fun SplitButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) = Button(onClick, modifier, enabled, primary = false, padding =
PaddingValues(
    start = DefaultPaddingValues.calculateStartPadding(LocalLayoutDirection.current),
    top = DefaultPaddingValues.calculateTopPadding(),
    end = 1.u,
    bottom = DefaultPaddingValues.calculateBottomPadding()
)
) {
    // The start, top and bottom padding match DefaultPaddingValues, but the end padding is 1.u
    // instead of 1.5.u because the icon ends the row. Content and icon are 0.5.u apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.5.u)) {
        content()
        // Rotating the expand key by 90° turns it so that it points down.
        Icon(
            CrystalImageKeys.expand,
            size = 2.u,
            modifier = Modifier.rotate(90f)
        )
    }
}

/**
 * Implementation of [Button].
 *
 * @param onClick will be called when the user clicks the button
 * @param modifier the [Modifier] to be applied to this button
 * @param enabled controls the enabled state of this button. When `false`, this component will not respond to user
 * input, and it will appear visually disabled and disabled to accessibility services.
 * @param large whether the large default paddings and min height are used
 * @param border the border to draw around the container of this button
 * @param padding the spacing values to apply internally between the container and the content
 * @param minHeight the min height to apply to this button
 * @param shape defines the shape of this button's container and border (if any)
 * @param colors [ButtonColors] that will be used to resolve the background and content color for this button in
 * different states. See [ButtonDefaults.buttonColors].
 * @param interactionSource the [MutableInteractionSource] representing the stream of [Interaction]s
 * for this button. You can create and pass in your own remembered [MutableInteractionSource] if
 * you want to observe [Interaction]s and customize the appearance / behavior of this button in
 * different states.
 * @param content the content of this button.
 */
@Composable
private fun ButtonLayout(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    large: Boolean = false,
    border: BorderStroke? = null,
    padding: PaddingValues = if (large) LargePaddingValues else DefaultPaddingValues,
    minHeight: Dp = if (large) LargeMinHeight else DefaultMinHeight,
    shape: CornerBasedShape = DefaultShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit
) {
    // Both colours come from ButtonColors keyed on enabled, so the disabled variants are chosen
    // here and not by the caller.
    val backgroundColor by colors.backgroundColor(enabled)
    val contentColor by colors.contentColor(enabled)

    // Press is read from the same source that drives the hover and focus colours in Button.
    val isPressed by interactionSource.collectIsPressedAsState()

    // Each branch keeps its own animation state.
    val y by if (isPressed) {
        animateFloatAsState(1f, if (enabled) tween(100) else snap())
    } else {
        animateFloatAsState(0f, if (enabled) tween(100) else snap())
    }

    // contentColor reaches the content through WithContentColor, not through the text style.
    WithContentColor(contentColor) {
        // requiredHeightIn enforces minHeight even when incoming constraints are tighter, and
        // minimumInteractiveComponentSize can grow the touch target beyond that. Indication is
        // null because hover and press feedback come from the colour animation and the offset.
        Box(
            modifier
                .requiredHeightIn(min = minHeight)
                .offset(y = y.dp)
                .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
                .minimumInteractiveComponentSize()
                .semantics { this.role = Role.Button }
                .surface(shape, backgroundColor, border)
                .clickable(
                    enabled = enabled,
                    indication = null,
                    interactionSource = interactionSource,
                    onClick = onClick
                ),
            propagateMinConstraints = true,
            contentAlignment = Alignment.TopStart
        ) {
            // contentStyle set by Button replaces this style within the content.
            ProvideTextStyle(MaterialTheme.typography.button) {
                // propagateMinConstraints passes the Box's minimum size on to this Row, and the
                // Row repeats minHeight so the padded content is centred within at least that
                // height.
                Row(
                    Modifier
                        .defaultMinSize(minHeight = minHeight)
                        .padding(padding),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    content = content
                )
            }
        }
    }
}

/**
 * Modifier.border draws after its content, so putting it first paints the border over the
 * background. The clip comes last and only confines the inner content, since the background and
 * border already follow the shape.
 */
private fun Modifier.surface(shape: Shape, backgroundColor: Color, border: BorderStroke?) =
    then(if (border != null) Modifier.border(border, shape) else Modifier)
        .background(backgroundColor, shape)
        .clip(shape)
