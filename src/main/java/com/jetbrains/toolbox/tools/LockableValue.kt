package com.jetbrains.toolbox.tools

/**
 * A value with an associated lock state.
 */
data class LockableValue<T>(
    val value: T,
    val isLocked: Boolean,
)
