/*
 * Clears a clicked flag after a one-second suspending delay.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetClicked(isClicked: MutableState<Boolean>) {
    // If cancelled during this wait, the flag stays set.
    delay(1000L)
    isClicked.value = false
}
