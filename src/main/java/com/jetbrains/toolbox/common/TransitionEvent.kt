/*
 * Serializable record of one state change: old state, new state and triggering event.
 */
package com.jetbrains.toolbox.common

import kotlinx.serialization.Serializable

@Serializable
data class TransitionEvent<out State : Any, out Event : Any>(
    val from: State,
    val to: State,
    val event: Event
)
