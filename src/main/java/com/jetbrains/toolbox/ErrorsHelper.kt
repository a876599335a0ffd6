/*
 * Helpers that always throw ResultException with a message, passing or attaching the given
 * throwables as suppressed.
 */
package com.jetbrains.toolbox

inline fun errorResult(message: String, suppressed: Throwable): Nothing {
    throw ResultException(message, suppressed)
}

inline fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
    throw ResultException(message).apply {
        suppressed.forEach {
            addSuppressed(it)
        }
    }
}
