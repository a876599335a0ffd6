/*
 * Classifies throwables as fatal or not; nonFatalOrThrow rethrows fatal ones and returns any other
 * throwable to its caller.
 */
package com.jetbrains.toolbox.common

import java.util.concurrent.CancellationException

internal fun Throwable.nonFatalOrThrow(): Throwable = if (isFatal()) throw this else this

internal fun Throwable.isFatal(): Boolean = when (this) {
    is VirtualMachineError,
    is ThreadDeath,
    is InterruptedException,
    is LinkageError,
    is CancellationException,
        -> true

    else -> false
}
