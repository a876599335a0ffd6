package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.TooltipArea
import kotlin.math.roundToInt

/**
 * Shows the progress ([progressValue], 0 to 1) as a percentage in a tooltip over [content].
 */
@Composable
fun ProgressTooltip(progressValue: Float, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    TooltipArea("${(progressValue.coerceIn(0f, 1f) * 100).roundToInt()}%", modifier, content = content)
}
