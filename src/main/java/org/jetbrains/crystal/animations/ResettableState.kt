package org.jetbrains.crystal.animations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

val RESETTABLE_STATE_TIMEOUT: Duration = 2.seconds

/**
 * A state that falls back to [default] once [timeout] has passed since it was last set to another
 * value.
 */
@Composable
fun <T> rememberResettableState(default: T, timeout: Duration = RESETTABLE_STATE_TIMEOUT): MutableState<T> {
    val state = remember { mutableStateOf(default) }
    LaunchedEffect(state.value, timeout) {
        if (state.value != default) {
            delay(timeout)
            state.value = default
        }
    }
    return state
}
