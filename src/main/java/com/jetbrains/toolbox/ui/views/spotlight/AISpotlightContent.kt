/*
 * Renders a quick-access AI panel: a column whose background is a diagonal three-colour gradient,
 * holding a message input and a bottom row with an action that opens the main window. The gradient
 * is drawn beneath the children and the column is padded by 3.dp, so it shows as a frame around
 * the opaque input and behind the transparent bottom row. Text submitted in the input goes
 * straight to the caller's onMessage callback. A private add-file icon button, wrapped in a
 * tooltip area, is also defined.
 */
package com.jetbrains.toolbox.ui.views.spotlight

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.icons.Gateway
import com.jetbrains.toolbox.ui.icons.gateway.add
import com.jetbrains.toolbox.ui.services.CloseOnEscAction
import com.jetbrains.toolbox.ui.views.OpenInMainWindowAction
import com.jetbrains.toolbox.ui.views.chat.components.message.input.MessageInput
import com.jetbrains.toolbox.ui.views.chat.icons.ChatIcons

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Each command submitted through MessageInput is forwarded to onMessage unchanged.
 */
@Composable
internal fun AISpotlightView(
    modifier: Modifier = Modifier,
    onMessage: (String) -> Unit
) {
    CloseOnEscAction()
    // The three colours are resolved during composition and captured by the draw lambda below.
    val startColor = QuickAccessColors.start.current
    val middleColor = QuickAccessColors.middle.current
    val endColor = QuickAccessColors.end.current
    Column(
        modifier = modifier
            .drawWithContent {
                // The gradient runs from the top-right corner to the bottom-left one; for a 400 by
                // 120 panel, startColor sits at (400, 0) and endColor at (0, 120).
                val colorfulGradient =
                    Brush.linearGradient(
                        listOf(
                            startColor,
                            middleColor,
                            endColor
                        ),
                        Offset(size.width, 0f),
                        Offset(0f, size.height)
                    )
                // The rect is drawn before drawContent so the children paint over the gradient
                // rather than under it.
                drawRect(colorfulGradient)
                drawContent()
            }
            .padding(3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The popup background with rounded corners hides the gradient behind the input, and
        // animateContentSize makes the text field resize smoothly as its content changes.
        MessageInput(
            modifier = Modifier
                .background(
                    CrystalPalette.General.popupBackground.current,
                    RoundedCornerShape(1.unit)
                ),
            textFieldModifier = Modifier.animateContentSize(),
            paddingValues = PaddingValues(horizontal = 1.25.unit, vertical = 1.75.unit),
            placeholderTooltipPlacement = TooltipPlacement.ComponentRect(
                anchor = Alignment.CenterStart,
                alignment = Alignment.BottomStart,
                offset = DpOffset(-0.5.unit, 0.unit),
            ),
        ) { command ->
            onMessage(command)
        }

        // SpaceBetween pushes the first child to the start and the action to the end, and the
        // bottom padding is 5.dp rather than 1.unit.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(1.unit,1.unit,1.unit, 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            HorizontalZebra(0.5.unit) {
            }
            // The tooltip text is translated through LocalI18n. Its tooltip opens to the left of
            // the icon, shifted half a unit outward. QUICK_ACCESS names this panel as the window
            // reported with the action.
            OpenInMainWindowAction(
                tooltip = LocalI18n.current.tr("Open main window"),
                tooltipPlacement = TooltipPlacement.ComponentRect(
                    anchor = Alignment.CenterStart,
                    alignment = Alignment.TopStart,
                    offset = DpOffset(
                        x = -0.5.unit,
                        y = 0.unit,
                    ),
                ),
                icon = ChatIcons.JETBRAINS,
                reportedWindow = FusEnums.ReportedWindow.QUICK_ACCESS,
            )
        }
    }
}

/**
 * When the button is disabled, null is passed instead of tooltip text, so the label only
 * accompanies a clickable button.
 */
@Composable
private fun AddFileButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // This placement mirrors the one in AISpotlightView: it is anchored at CenterEnd and shifted
    // half a unit to the right.
    TooltipArea(
        if (enabled) LocalI18n.current.tr("Add file…") else null,
        tooltipPlacement = TooltipPlacement.ComponentRect(
            Alignment.CenterEnd,
            Alignment.TopEnd,
            DpOffset(0.5.unit, 0.unit)),
    ) {
        IconButton(
            Gateway.add,
            modifier = modifier,
            enabled = enabled,
            onClick = onClick,
        )
    }
}
