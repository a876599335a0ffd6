/*
 * Maps each standard remote environment state to a status color pair and converts colors between
 * the Compose/crystal theme types and the Toolbox API color types. The palette builds its four
 * StateColor values once from CrystalPalette entries through toGatewayThemeColor, and getColor
 * only picks one of them. The public toColor and toThemeColor run the conversion in the reverse
 * direction.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color as ComposeColor
import com.jetbrains.toolbox.api.core.ui.color.Color
import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateColorPalette
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

object EnvironmentStateColorPaletteImpl : EnvironmentStateColorPalette {
    private val active = StateColor(
        CrystalPalette.Statuses.green.toGatewayThemeColor(),
        CrystalPalette.Statuses.green20.toGatewayThemeColor(),
    )
    private val error = StateColor(
        CrystalPalette.Statuses.red.toGatewayThemeColor(),
        CrystalPalette.Statuses.red20.toGatewayThemeColor(),
    )
    private val hibernated = StateColor(
        CrystalPalette.Statuses.purple.toGatewayThemeColor(),
        CrystalPalette.Statuses.purple20.toGatewayThemeColor(),
    )
    /**
     * Unlike the other three, the second color here is built from an explicit light/dark gray pair
     * instead of a palette status shade.
     */
    private val restarting = StateColor(
        CrystalPalette.General.secondaryText.toGatewayThemeColor(),
        ThemeColor(
            CrystalPalette.Grays.black6,
            CrystalPalette.Grays.white7,
        ).toGatewayThemeColor(),
    )

    /**
     * The when has no else branch, so the compiler requires every enum state to be listed and a
     * new state must get a color here. Failure and gone states such as Deleted share the error
     * color, while transitional or not-yet-running states share the neutral restarting color.
     */
    override fun getColor(state: StandardRemoteEnvironmentState): StateColor {
        return when (state) {
            StandardRemoteEnvironmentState.Active -> active
            StandardRemoteEnvironmentState.Unhealthy,
            StandardRemoteEnvironmentState.Error,
            StandardRemoteEnvironmentState.Unreachable,
                -> error

            StandardRemoteEnvironmentState.Hibernated -> hibernated

            StandardRemoteEnvironmentState.Restarting,
            StandardRemoteEnvironmentState.Initializing,
            StandardRemoteEnvironmentState.Activating,
            StandardRemoteEnvironmentState.Hibernating,
            StandardRemoteEnvironmentState.Deleting,
                -> restarting

            StandardRemoteEnvironmentState.Deleted,
            StandardRemoteEnvironmentState.Failed,
            StandardRemoteEnvironmentState.FailedToStart,
                -> error

            StandardRemoteEnvironmentState.Created,
            StandardRemoteEnvironmentState.Inactive,
            StandardRemoteEnvironmentState.PreparingTool,
                -> restarting
        }
    }
}

/**
 * Copies the red, green, blue and alpha components one to one with no rescaling; toColor below is
 * the inverse conversion.
 */
private fun ComposeColor.toGatewayColor(): Color {
    return Color(
        red = red,
        green = green,
        blue = blue,
        alpha = alpha,
    )
}

internal fun ThemeColor.toGatewayThemeColor(): com.jetbrains.toolbox.api.core.ui.color.ThemeColor {
    return com.jetbrains.toolbox.api.core.ui.color.ThemeColor(
        lightThemeColor = light.toGatewayColor(),
        darkThemeColor = dark.toGatewayColor(),
    )
}

fun Color.toColor(): ComposeColor {
    return ComposeColor(
        red = red,
        green = green,
        blue = blue,
        alpha = alpha,
    )
}

/**
 * Light maps to light and dark to dark, mirroring toGatewayThemeColor.
 */
fun com.jetbrains.toolbox.api.core.ui.color.ThemeColor.toThemeColor(): ThemeColor {
    return ThemeColor(
        light = lightThemeColor.toColor(),
        dark = darkThemeColor.toColor(),
    )
}
