package com.jetbrains.toolbox.tools

/**
 * A value with an associated lock state.
 */
internal data class LockableValue<T>(
    val value: T,
    val isLocked: Boolean,
)
