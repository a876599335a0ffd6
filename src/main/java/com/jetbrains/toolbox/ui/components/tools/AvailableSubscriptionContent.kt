/*
 * Wraps one subscription's view state, interaction source and modifier as a composable lambda that
 * shows SubscriptionContent with them.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

private class AvailableSubscriptionContent(
    val subscription: SubscriptionViewState,
    val interactionSource: MutableInteractionSource,
    val itemModifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each property is passed on without change, so hover and press events reach whatever
        // observes this interaction source.
        SubscriptionContent(
            subscription = subscription,
            interactionSource = interactionSource,
            itemModifier = itemModifier,
        )
    }
}
