/*
 * Collects the log writers configured in the active tinylog provider and forces any buffered
 * output out by calling each writer's flush method through reflection. `forceFlush` gathers
 * writers for every level into one set, looks up a `flush` method for each with `findFlushMethod`,
 * and counts how many calls succeed. When none succeed, it flushes standard output and standard
 * error instead. Exceptions are caught and reported as warnings rather than passed to the caller.
 */
package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer
import java.lang.reflect.Method

object LogFlusher {
    fun forceFlush() {
        try {
            val loggingProvider = ProviderRegistry.getLoggingProvider()
            if (loggingProvider !is ToolboxLoggingProvider) {
                Logger.warn("Cannot force flush logs: ToolboxLoggingProvider not available")
                return
            }

            // A writer returned for several levels is added once, so it is flushed only once.
            val writers = mutableSetOf<Writer>()
            Level.values().forEach { level ->
                try {
                    // A level whose lookup throws is skipped, so one failing level does not stop
                    // the others from being collected.
                    val levelWriters = loggingProvider.getConfiguredWritersForDefaultTagAndErrorLevel(0, level)
                    writers.addAll(levelWriters.toList())
                } catch (e: Exception) {
                    // Skip levels whose writers cannot be retrieved
                }
            }
            
            if (writers.isEmpty()) {
                Logger.warn("No log writers found to flush")
                return
            }

            var flushedCount = 0
            writers.forEach { writer ->
                try {
                    val flushMethod = findFlushMethod(writer.javaClass)
                    if (flushMethod != null) {
                        flushMethod.invoke(writer)
                        flushedCount++
                    }
                } catch (e: Exception) {
                    Logger.warn(e, "Failed to flush writer: ${writer.javaClass.simpleName}")
                }
            }

            // Zero also covers writers that have no `flush` method, so the console streams are
            // flushed as a fallback.
            if (flushedCount == 0) {
                System.out.flush()
                System.err.flush()
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to force flush logs")
        }
    }

    /**
     * `getDeclaredMethod` only sees methods declared on the class itself, so the search moves up
     * the superclass chain and returns null past the root; `isAccessible` allows a non-public
     * flush to be invoked.
     */
    private fun findFlushMethod(clazz: Class<*>): Method? {
        return try {
            clazz.getDeclaredMethod("flush").apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            clazz.superclass?.let { findFlushMethod(it) }
        }
    }
}
