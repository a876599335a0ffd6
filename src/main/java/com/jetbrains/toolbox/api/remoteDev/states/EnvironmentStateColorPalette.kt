package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.core.ui.color.StateColor

/**
 * The app's colors for the standard states, for providers that build custom ones.
 */
interface EnvironmentStateColorPalette {
    fun getColor(state: StandardRemoteEnvironmentState): StateColor
}
