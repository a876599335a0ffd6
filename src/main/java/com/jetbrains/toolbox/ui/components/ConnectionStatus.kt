package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.toThemeColor
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Shared display data for every connection state: theme colours from the environment-state
 * palette, a localized label and an icon. Only Connected sets isActive to true, so code that
 * branches on isActive treats every other state as not connected. Each nested object evaluates its
 * palette lookups once, on first access.
 */
open class ConnectionStatus(
  val color: ThemeColor,
  val background: ThemeColor,
  val text: LocalizableString,
  val icon: EnvironmentStateIcons,
  val isActive: Boolean,
) {
  /**
   * Uses the Error palette but the Active icon, so it shows as an error colour with a
   * running-state icon.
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
   * The only status with isActive = true.
   */
  data object Connected : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
    trl("Connected"),
    EnvironmentStateIcons.Active,
    isActive = true
  )

  /**
   * The only status that uses the Offline icon.
   */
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
   * Same palette and icon as Error; the two differ only by label.
   */
  data object Unreachable : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor.toThemeColor(),
    trl("Unreachable"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  /**
   * Uses the Inactive palette with the Connecting icon, so it looks like Disconnected except for
   * the icon and label.
   */
  data object PreparingTool : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    trl("Preparing tool"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * isActive is false here even though the palette and icon match Connected; only the label tells
   * the two apart.
   */
  data object Active : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor.toThemeColor(),
    trl("Active"),
    EnvironmentStateIcons.Active,
    isActive = false
  )

  /**
   * The only status that uses the Hibernated icon.
   */
  data object Hibernated : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor.toThemeColor(),
    trl("Hibernated"),
    EnvironmentStateIcons.Hibernated,
    isActive = false
  )

  /**
   * Error icon over the Failed palette colours.
   */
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

  /**
   * Error icon over the FailedToStart palette colours.
   */
  data object FailedToStart : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor.toThemeColor(),
    trl("Failed to start"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  /**
   * Error icon over the Unhealthy palette colours.
   */
  data object Unhealthy : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor.toThemeColor(),
    trl("Unhealthy"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  /**
   * Transitional state, so it uses the Connecting icon rather than Hibernated.
   */
  data object Hibernating : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor.toThemeColor(),
    trl("Hibernating"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * Transitional state, so it uses the Connecting icon.
   */
  data object Deleting : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor.toThemeColor(),
    trl("Deleting"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * Uses the Error icon although its colours come from the Deleted palette entry.
   */
  data object Deleted : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor.toThemeColor(),
    trl("Deleted"),
    EnvironmentStateIcons.Error,
    isActive = false
  )

  /**
   * Uses the Connecting icon, the same as the in-progress states.
   */
  data object Created : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor.toThemeColor(),
    trl("Created"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )

  /**
   * The final positional argument is isActive.
   */
  data object Activating : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor.toThemeColor(),
    trl("Activating"),
    EnvironmentStateIcons.Connecting,
    false
  )

  /**
   * Reuses the Initializing palette, as there is no Connecting entry in
   * StandardRemoteEnvironmentState. The final positional false is isActive.
   */
  data object Connecting : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor.toThemeColor(),
    trl("Connecting"),
    EnvironmentStateIcons.Connecting,
    false
  )

  /**
   * Same palette as Disconnected but with the Connecting icon rather than Offline.
   */
  data object Inactive : ConnectionStatus(
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor.toThemeColor(),
    EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor.toThemeColor(),
    trl("Inactive"),
    EnvironmentStateIcons.Connecting,
    isActive = false
  )
}
