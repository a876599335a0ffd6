@file:JvmName("ThreadGuardKt")

package com.jetbrains.toolbox.common.concurrent

import org.tinylog.kotlin.Logger

internal fun interface ThreadGuard {

    /**
     * A null reason lets the implementation name the calling function instead.
     */
    fun assertNotMainThread(reason: String?)
}

/**
 * Function to determine if this is a main thread.
 */
private val isMainThread: (Thread) -> Boolean = { thread: Thread ->
    thread.name.startsWith("AWT-EventQueue")
}

private fun exception(reason: String?): IoOnMainThreadException {
    val stackTrace = Exception().stackTrace
    val currentFileName = stackTrace.first().fileName
    // Drops frames from this file so the trace and the default reason start at the caller of
    // assertNotMainThread.
    val cleanStackTrace = stackTrace.dropWhile { it.fileName == currentFileName }.toTypedArray()
    val message = reason ?: run {
        val it = cleanStackTrace.first()
        "${it.className.substringAfterLast(".")}.${it.methodName}"
    }
    return IoOnMainThreadException(message).apply {
        this.stackTrace = cleanStackTrace
    }
}

@Suppress("KotlinConstantConditions")
private val guard: ThreadGuard by lazy {
    // Read once, on first use; later changes to the variable have no effect, and an unknown value
    // throws at that first check.
    when (val level = System.getenv("TOOLBOX_IO_ON_MAIN_THREAD")) {
        "log" -> {
            ThreadGuard { reason ->
                if (isMainThread(Thread.currentThread())) {
                    Logger.error(exception(reason))
                }
            }
        }

        "throw" -> {
            ThreadGuard { reason ->
                if (isMainThread(Thread.currentThread())) {
                    throw exception(reason)
                }
            }
        }

        "terminate" -> {
            ThreadGuard { reason ->
                if (isMainThread(Thread.currentThread())) {
                    Logger.error(exception(reason))
                    System.exit(1)
                    // If exit ever returns, this stops the check from passing silently.
                    throw RuntimeException("System.exit returned normally," +
                            " while it was supposed to halt JVM.")
                }
            }
        }

        // Unset or empty disables the check.
        null, "" -> {
            ThreadGuard { }
        } // Do nothing.

        else -> {
            throw Exception("Unknown guard level='$level'")
        }
    }
}

/**
 * Check that this function is executed from non-main thread.
 * If the [reason] is provided it would be shown in case of failure.
 * When reason is not specified the call site function name is used as the reason.
 */
fun assertNotMainThread(reason: String? = null) {
    guard.assertNotMainThread(reason)
}
