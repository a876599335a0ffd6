/*
 * Tags log output from a block with a process name and a thread name, held as keys in tinylog's
 * per-thread `ThreadContext`. Afterward, each key is put back to its earlier value. `logOutput`
 * wraps a line handler so that output also passes through the logging wrapper.
 */
@file:JvmName("LoggingKt")

package com.jetbrains.toolbox.interop

import org.tinylog.ThreadContext

fun logOutput(handler: ProcessOutputHandler.ReadLineByLine): ProcessOutputHandler.ReadLineByLine {
    return ReadLineByLineLoggingWrapper(handler)
}

internal inline fun withProcessLoggingContext(
    processName: String,
    threadName: String,
    block: () -> Unit,
) {
    // This stays null until the update returns, so if the update itself throws, the finally block
    // restores nothing.
    var oldProcessLoggingContextValues: Pair<String?, String?>? = null
    try {
        oldProcessLoggingContextValues = updateProcessLoggingContext(processName, threadName)
        block()
    } finally {
        oldProcessLoggingContextValues?.let { (oldProcessName, oldThreadName) ->
            resetProcessLoggingContext(oldProcessName, oldThreadName)
        }
    }
}

private fun updateProcessLoggingContext(processName: String, threadName: String): Pair<String?, String?> {
    val oldValues = getProcessLoggingContext()
    ThreadContext.put(PROCESS_NAME_KEY, processName)
    ThreadContext.put(THREAD_NAME_KEY, threadName)
    return oldValues
}

internal fun getProcessLoggingContext(): Pair<String?, String?> {
    val processName = ThreadContext.get(PROCESS_NAME_KEY)
    // Falls back to the JVM thread name when unset, so after a block the thread-name key holds
    // that name rather than being removed.
    val threadName = ThreadContext.get(THREAD_NAME_KEY) ?: Thread.currentThread().name
    return processName to threadName
}

private fun resetProcessLoggingContext(oldProcessName: String?, oldThreadName: String?) {
    resetThreadContextKey(PROCESS_NAME_KEY, oldProcessName)
    resetThreadContextKey(THREAD_NAME_KEY, oldThreadName)
}

private fun resetThreadContextKey(key: String, oldValue: String?) {
    // A null old value means the key was absent before, so it is removed instead of being set.
    if (oldValue == null) ThreadContext.remove(key) else ThreadContext.put(key, oldValue)
}

private const val PROCESS_NAME_KEY = "processName"
private const val THREAD_NAME_KEY = "threadName"
