/*
 * Keeps whether an interaction source currently reports a press, hover or focus, holding each flag
 * as Compose state so that subclasses drawing from these flags redraw when one changes. Collection
 * starts on attach and runs in the node's coroutine scope, which ends on detach.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DrawModifierNode
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * A base implementation of an indication that tracks pressed, hovered and focused state.
 */
abstract class AbstractIndicationNode(
    private val interactionSource: InteractionSource,
) : Modifier.Node(), DrawModifierNode {
    /**
     * Set by Press and cleared by either Release or Cancel, so a cancelled gesture does not leave
     * it on.
     */
    var isPressed by mutableStateOf(false)
    var isHovered by mutableStateOf(false)
    var isFocused by mutableStateOf(false)

    override fun onAttach() {
        coroutineScope.launch {
            // collectLatest drops the handler for an older interaction when a newer one arrives,
            // and each handler only assigns one flag.
            interactionSource.interactions.collectLatest { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> isFocused = true
                    is FocusInteraction.Unfocus -> isFocused = false
                    is HoverInteraction.Enter -> isHovered = true
                    is HoverInteraction.Exit -> isHovered = false
                    is PressInteraction.Press -> isPressed = true
                    is PressInteraction.Release,
                    is PressInteraction.Cancel -> isPressed = false
                }
            }
        }
    }
}
