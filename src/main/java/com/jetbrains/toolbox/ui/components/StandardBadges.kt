/*
 * Defines composable status badges for an IDE entry: a plain "NEW" tag, free-for-non-commercial,
 * licensed, unmanaged and unified-product badges. Each function picks content and background
 * colors from BadgeColors and the theme, then passes them to Badge or InfoBadge. Where a test tag
 * is set, it comes first and the caller's modifier is chained after it with then. Free and
 * Licensed keep a remembered hover flag that tints their green background, and open a link on a
 * primary mouse click. UnifiedProduct wraps its badge in a ContextHelp popup driven by its own
 * expanded state.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.theme.CrystalPalette

object StandardBadges {
    @Composable
    fun New(modifier: Modifier = Modifier) {
        Badge(
            contentColor = BadgeColors.Content.white.current,
            backgroundColor = BadgeColors.Background.pink.current,
            modifier = Modifier.testTag("New").then(modifier),
            content = { BasicText("NEW") }
        )
    }

    /**
     * The opt-in is needed because onClick with a PointerMatcher is experimental foundation API.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Free(
        fusContext: FusFieldDescriptions.UIToolAction.() -> Unit = {},
        modifier: Modifier = Modifier,
    ) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current
        val statistics = LocalStatisticsManager.current

        // The flag is remembered so it survives recomposition, and only the hoverable enter and
        // exit callbacks below change it.
        var hovered by remember { mutableStateOf(false) }
        // Hovering layers the theme's hover color over the base green instead of replacing it, so
        // the badge keeps its hue while showing feedback.
        val backgroundColor = if (!hovered) BadgeColors.Background.green.current else CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current)

        InfoBadge(
            contentColor = BadgeColors.Content.green.current,
            backgroundColor = backgroundColor,
            text = i18n.tr("This IDE is free to use for non-commercial purposes"),
            modifier = Modifier
                .hoverable(
                    onEnter = { hovered = true },
                    onExit = { hovered = false }
                )
                .testTag("Non-commercial: free")
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Primary)) {
                    // The usage counter is logged before the link opens, so the event is recorded
                    // even if opening the URI fails afterwards.
                    statistics.logger.logVararg(Fus.Counters.UI.freeNonCommercialUse) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // This call comes last, so any action or generator the caller sets
                        // overrides the OPEN and MOUSE defaults above.
                        fusContext()
                    }
                    uriHandler.openUri("https://links.example/license-non-commercial")
                }
                .then(modifier),
        ) {
            BasicText(
                i18n.tr("Commercial use is not allowed without a valid license. Click to view non-commercial license terms.")
            )
        }
    }

    @Composable
    fun UnifiedProduct(modifier: Modifier = Modifier, tooltipText: String) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current

        val hovered by remember { mutableStateOf(false) }
        val backgroundColor = if (!hovered) BadgeColors.Background.green.current else CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current)

        // This state controls whether the ContextHelp popup is shown, and it starts closed.
        var expanded by remember { mutableStateOf(false) }

        // The arguments are, in order: the expanded flag, a callback that opens the popup, a
        // callback that closes it, the tooltip content, and the badge as trailing content.
        ContextHelp(
            expanded,
            { expanded = true },
            { expanded = false },
            { BasicText(tooltipText) },
        ) {
            Badge(
                contentColor = BadgeColors.Content.green.current,
                backgroundColor = backgroundColor,
                modifier = modifier,
                content = { BasicText(i18n.tr("Unified")) }
            )
        }

    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Licensed(modifier: Modifier = Modifier) {
        val i18n = LocalI18n.current
        val uriHandler = LocalUriHandler.current

        var hovered by remember { mutableStateOf(false) }
        val backgroundColor = if (!hovered) BadgeColors.Background.green.current else CrystalPalette.General.hover.current.compositeOver(BadgeColors.Background.green.current)

        InfoBadge(
            contentColor = BadgeColors.Content.green.current,
            backgroundColor = backgroundColor,
            text = i18n.tr("This IDE has a valid commercial license"),
            modifier = Modifier
                .hoverable(
                    onEnter = { hovered = true },
                    onExit = { hovered = false }
                )
                .testTag("Licensed")
                .onClick(matcher = PointerMatcher.mouse(PointerButton.Primary)) {
                    uriHandler.openUri("https://account.example/licenses")
                }
                .then(modifier),
        ) {
            BasicText(
                i18n.tr("Click to go to your subscription management console")
            )
        }
    }

    @Composable
    fun Unmanaged(modifier: Modifier = Modifier) {
        val i18n = LocalI18n.current

        // This badge uses fixed gray colors and has no hover or click handling, so it is
        // display-only.
        InfoBadge(
            contentColor = BadgeColors.Content.gray.current,
            backgroundColor = BadgeColors.Background.gray.current,
            text = i18n.tr("This IDE instance is not managed by IDE Services"),
            modifier = Modifier.testTag("Unmanaged").then(modifier),
        ) {
            BasicText(
                i18n.tr("Consider importing this IDE instance to IDE Services")
            )
        }
    }
}
