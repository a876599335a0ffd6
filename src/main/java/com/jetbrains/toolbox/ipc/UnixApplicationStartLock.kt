/*
 * Decides on Unix whether this process is the main instance by taking a Semaphore built with the
 * arguments 0xCD and 1. tryAcquireMainInstance first creates or attaches to that semaphore, then
 * tries to acquire it. On success it stores a closure in releaseHandler that releaseMainInstance
 * runs later. Any failure logs the error, switches logging to tinylog under the secondary-instance
 * flavor and ends the process.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

internal class UnixApplicationStartLock(private val bootstrapLogger: BootstrapLogger): ApplicationStartLock() {
    /**
     * Starts as a no-op, so releaseMainInstance does nothing in a secondary instance or before
     * tryAcquireMainInstance has won the lock.
     */
    private var releaseHandler = { Unit }


    override fun tryAcquireMainInstance(): Boolean {
        require(OS.isUnix) { "This is a Unix-specific implementation" }

        try {
            val primaryLock = Semaphore(bootstrapLogger, 0xCD, 1)

            try {
                primaryLock.createOrAttach()
            } catch (e: Throwable) {
                logError("Failed to initialize Toolbox application", e)
                bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                // Exit code 43 marks a failure to create or attach. Any later failure reaches the
                // outer catch and exits with 44 instead.
                exitProcess(43)
            }

            // A true result makes this process the main instance, and it holds the semaphore until
            // releaseMainInstance runs.
            val isMainInstance = primaryLock.tryAcquire()
            if (isMainInstance) {
                releaseHandler = {
                    primaryLock.release()
                }
                logInfo("Running as main instance")
            } else {
                logInfo("Running as secondary instance")
            }
            return isMainInstance
        } catch (e: Throwable) {
            logError("Failed to determine if this is the main instance", e)
            bootstrapLogger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            exitProcess(44)
        }
    }

    override fun releaseMainInstance() {
        releaseHandler()
    }

    // Logs through tinylog once it is enabled, otherwise buffers the entry and writes it directly
    private fun logInfo(message: String) {
        if (bootstrapLogger.isTinylogEnabled()) {
            Logger.info(message)
        } else {
            bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
            bootstrapLogger.writeln(Level.INFO, message)
        }
    }

    /**
     * Works like logInfo. On the buffered path the stored entry keeps the exception object, while
     * the written line gets the full stack trace appended.
     */
    private fun logError(message: String, exception: Throwable? = null) {
        if (bootstrapLogger.isTinylogEnabled()) {
            if (exception == null) {
                Logger.error(message)
            } else {
                Logger.error(exception, message)
            }
        } else {
            bootstrapLogger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, message, exception))
            val exceptionInfo = exception?.let { "\n" + it.stackTraceToString() } ?: ""
            bootstrapLogger.writeln(Level.ERROR, message + exceptionInfo)
        }
    }

}
