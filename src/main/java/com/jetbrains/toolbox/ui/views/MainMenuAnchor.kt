/*
 * Renders the main-menu anchor: a settings icon with a badge and a tooltip, both derived from
 * self-update state. MainMenuAnchor picks one badge by priority and sizes it. It builds an
 * optional tooltip string and nests the icon inside TooltipArea, a centered Box and WithBadge. The
 * icon reuses the tooltip as its accessible text. MenuItemTextWithIcon is a separate helper that
 * appends an inline icon to menu item text through TaggedText markup.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

@Composable
internal fun MainMenuAnchorIcon(accessibleContent: String) {
    Icon(GatewayImageKeys.settings, accessibleContent)
}

@Composable
internal fun MainMenuAnchor(selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean, displayTooltip: Boolean) {
    val i18n = LocalI18n.current
    // The first matching case wins, so an auth warning hides any update state; e.g. updateRunning
    // and updateAvailable both true yield Progress.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        selfUpdates.updateRunning -> Badge.Progress
        selfUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }


    // Badge.None falls to the else branch and gets 0.unit.
    val badgeSize = when (badge) {
        Badge.Progress -> ProgressBadgeSize
        Badge.Notification -> DefaultBadgeSize
        Badge.Warning -> DefaultBadgeSize
        else -> {
            0.unit
        }
    }
    // Null when displayTooltip is false, so the icon then uses the fallback label. A downloaded
    // update takes precedence over download progress.
    val tooltip = when {
        !displayTooltip -> null
        selfUpdates.updateDownloaded -> i18n.tr("Toolbox App menu. Update downloaded.")
        selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> {
            // collectAsState subscribes this composable, so each progress emission recomposes the
            // tooltip; 0.457 becomes 45 because toInt truncates.
            val progress = selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f
            val progressInPercents = (progress * 100).toInt()
            i18n.tr("Downloading update for Toolbox App\u2026 ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
        }
        // Reached when an update is running but no progress source exists.
        selfUpdates.updateRunning -> i18n.tr("Downloading update for Toolbox App…")
        selfUpdates.updateAvailable -> i18n.tr("Toolbox App menu. Update is available.")
        else -> i18n.tr("Toolbox App menu")
    }

    TooltipArea(text = tooltip) {
        Box(
            Modifier.size(largeIconContainerSize),
            contentAlignment = Alignment.Center,
        ) {
            WithBadge(
                badge,
                size = badgeSize,
                alignment = BadgeAlignment.TopEnd,
                modifier = Modifier.testTag("updateBadge")
            ) {
                MainMenuAnchorBadgeContent(tooltip)
            }
        }
    }
}

@Composable
internal fun MenuItemTextWithIcon(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Modifier) -> Unit,
) {
    // The markup tag names the key "item-icon", which must match the map key for the icon lambda
    // to be placed there.
    TaggedText(
        text = "$text  [icon]item-icon[/icon]",
        modifier = modifier,
        icons = mapOf(
            "item-icon" to @Composable { icon(Modifier) }
        )
    )
}

/**
 * The anchor's menu icon; the tooltip text, when shown, is also its accessible text.
 */
@Composable
private fun MainMenuAnchorBadgeContent(tooltip: String?) {
    // The fallback is the same label as the tooltip's default branch.
    MainMenuAnchorIcon(tooltip ?: LocalI18n.current.tr("Toolbox App menu"))
}
