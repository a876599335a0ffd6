/*
 * Models a remote environment's connection state as a fixed set of singleton statuses and draws
 * the current one as an animated pill. Each status object bundles a foreground and background
 * color taken from the environment-state palette, a translatable label, an icon kind and an
 * isActive flag. The public ConnectionStatus composable animates color and padding between
 * statuses, then lays out ConnectionStatusIcon followed by ConnectionStatusText in a rounded,
 * fixed-height row. isActive drives two linked effects: tighter padding and a hidden label. The
 * label's text swap is delayed so a fading label does not show the new text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toThemeColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

/**
 * Immutable bundle of everything the pill needs for one state; every subclass passes all five
 * values through the constructor, so a new status means choosing a palette state for both colors,
 * a label, an icon kind and isActive. Colors are converted to ThemeColor once, when each object is
 * first initialized.
 */
open class ConnectionStatus(
  val color: ThemeColor,
  val background: ThemeColor,
  val text: LocalizableString,
  val icon: EnvironmentStateIcons,
  val isActive: Boolean,
) {
  /**
   * Shares the Error palette colors but shows the Active icon rather than an error icon.
   */
  data object NoAgent : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(),
    trl("No agent"),
    EnvironmentStateIcons.Active,
    isActive = false
  )

  data object Initializing : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(),
    trl("Initializing"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * Among the objects declared here, only Connected sets isActive to true, so it is the one status
   * whose label fades out and whose pill uses the narrower 0.5 unit padding.
   */
  data object Connected : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
    trl("Connected"),
    EnvironmentStateIcons.Active,
    isActive = true
  )

  data object Disconnected : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    trl("Disconnected"),
    EnvironmentStateIcons.Offline,
    isActive = false
  )

  data object Error : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(),
    trl("Error"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  /**
   * Same palette and icon as Error, so the two differ only in label.
   */
  data object Unreachable : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(),
    trl("Unreachable"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  data object PreparingTool : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    trl("Preparing tool"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * Uses the Active palette and icon like Connected, but with isActive false its label stays
   * visible and its padding stays at 0.75 unit.
   */
  data object Active : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
    trl("Active"),
    EnvironmentStateIcons.Active,
    isActive = false
  )

  data object Hibernated : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor.toThemeColor(),
    trl("Hibernated"),
    EnvironmentStateIcons.Hibernated,
    isActive = false
  )

  data object Failed : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).backgroundColor.toThemeColor(),
    trl("Failed"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  data object Restarting : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).backgroundColor.toThemeColor(),
    trl("Restarting"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  data object FailedToStart : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor.toThemeColor(),
    trl("Failed to start"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  data object Unhealthy : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor.toThemeColor(),
    trl("Unhealthy"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  data object Hibernating : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor.toThemeColor(),
    trl("Hibernating"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  data object Deleting : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor.toThemeColor(),
    trl("Deleting"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  data object Deleted : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor.toThemeColor(),
    trl("Deleted"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  data object Created : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor.toThemeColor(),
    trl("Created"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * The positional false here is the isActive argument.
   */
  data object Activating : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor.toThemeColor(),
    trl("Activating"),
    EnvironmentStateIcons.Connecting,
    false
  )

  /**
   * Borrows the Initializing palette and icon, so it matches Initializing on screen except for its
   * label.
   */
  data object Connecting : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(),
    trl("Connecting"),
    EnvironmentStateIcons.Connecting,
    false
  )

  /**
   * Uses the Inactive palette with the Connecting icon, so it renders a spinner rather than a
   * static icon.
   */
  data object Inactive : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    trl("Inactive"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )
}

/**
 * Renders the pill for status; the caller's modifier comes before the background, padding and
 * height, so it wraps the whole pill.
 */
@Composable
fun ConnectionStatus(status: ConnectionStatus, modifier: Modifier = Modifier) {
    // Both colors animate from the previous status to the new one with the shared default tween
    // instead of jumping, so switching between statuses with different palettes cross-fades.
    val finalContentColor by animateColorAsState(status.color.current, defaultTween())
    val finalBackgroundColor by animateColorAsState(status.background.current, defaultTween())
    // 0.5 unit when active versus 0.75 otherwise; the padding shrinks together with the label
    // collapse, so the icon-only pill stays compact.
    val finalHorizontalPadding by animateDpAsState(if (status.isActive) 0.5.unit else 0.75.unit, defaultTween())

    // The animated content color and the body3 text style are provided to everything inside: the
    // icon reads its size and spinner color from here and the label reads its style.
    WithContentColor(
        finalContentColor,
        LocalTextStyle provides MaterialTheme.typography.body3
    ) {
        // Icon and label sit 3 dp apart, vertically centered in an 18 dp tall row with 11 dp
        // rounded corners.
        HorizontalZebra(
            3.dp,
            modifier.background(finalBackgroundColor, RoundedCornerShape(11.dp)).padding(
                horizontal = finalHorizontalPadding
            ).height(18.dp),
            Alignment.CenterVertically
        ) {
            // Icon first, label second; while the label is hidden for an active status, only the
            // icon remains.
            ConnectionStatusIcon(status)
            ConnectionStatusText(status)
        }
    }
}

@Composable
private fun ConnectionStatusIcon(status: ConnectionStatus) {
    // The icon size in dp takes the numeric value of the current font size, e.g. a 12 sp font
    // gives a 12 dp icon.
    val defaultSize = LocalTextStyle.current.fontSize.value.dp
    // The spinner is drawn 1 dp smaller than the icons, e.g. 11 dp for a 12 sp font.
    val connectingSize = (LocalTextStyle.current.fontSize.value - 1).dp

    when (status.icon) {
        // Statuses with the Connecting icon show an indeterminate spinner with a 1 dp stroke. It
        // is colored from the animated content color with the ambient content alpha applied.
        EnvironmentStateIcons.Connecting  -> CircularProgressIndicator(
            Modifier.size(
                connectingSize
            ), LocalContentColor.current.copy(alpha = LocalContentAlpha.current), 1.dp
        )
        EnvironmentStateIcons.Active      -> Icon(
            GatewayImageKeys.connectionActive,
            size = defaultSize
        )
        EnvironmentStateIcons.Error       -> Icon(
            GatewayImageKeys.error,
            size = defaultSize
        )
        EnvironmentStateIcons.Hibernated  -> Icon(
            GatewayImageKeys.connectionHibernated,
            size = defaultSize
        )
        EnvironmentStateIcons.Offline     -> Icon(
            GatewayImageKeys.offline,
            size = defaultSize
        )
        // NoIcon emits nothing, so the row holds only the label; none of the objects declared
        // above uses it.
        EnvironmentStateIcons.NoIcon      -> Unit
    }
}

/**
 * Shows the localized label and hides it while the status is active. When switching to an active
 * status, the visible text lags the status by 250 ms.
 */
@Composable
private fun ConnectionStatusText(status: ConnectionStatus) {
    val i18n = LocalI18n.current
    // Seeded from the first status so the first frame already shows the right text; later updates
    // come only from the effect below.
    var displayedText by remember { mutableStateOf(status.text.localize(i18n)) }
    // Visible exactly when the status is not active. Entering fades in while expanding
    // horizontally and exiting fades out while shrinking, which widens or narrows the pill.
    FadeInOut(
        !status.isActive,
        enter = fadeIn(defaultTween()) + expandHorizontally(defaultTween()),
        exit = fadeOut(defaultTween()) + shrinkHorizontally(defaultTween()),
    ) {
        Text(displayedText)
    }

    // The effect restarts only when status.text changes, and restarting cancels a pending delay,
    // so after two quick changes the earlier text can never overwrite the later one. The block is
    // remembered per status and i18n, but it only runs when the key changes.
    LaunchedEffect(status.text, remember<suspend CoroutineScope.() -> Unit>(status, i18n) {
        {
            // Localized before any delay, so the text written is always for the status that
            // launched this run.
            val finalText = status.text.localize(i18n)
            if (status.isActive) {
                // Keep the previous text while the label fades out
                delay(250)
            }
            // For a non-active status the swap is immediate, so a label that fades back in already
            // shows the new text.
            displayedText = finalText
        }
    })
}
