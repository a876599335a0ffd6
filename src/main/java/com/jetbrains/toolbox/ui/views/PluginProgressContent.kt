/*
 * Shows a linear progress bar driven by an Animatable that the caller owns and animates.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PluginProgressContent(
    private val animatedProgress: Animatable<Float, AnimationVector1D>,
    private val progressIndicatorModifier: Modifier
) {
    @Composable
    fun Content() {
        // Reading animatedProgress.value during composition subscribes this composable to the
        // animation, so the bar redraws as the value moves.
        LinearProgressIndicator(
            progress = animatedProgress.value,
            modifier = progressIndicatorModifier
        )
    }
}
