/*
 * Every public logging call ends in the synchronized log method. That method either adds the entry
 * to the buffer and echoes it to stderr, or forwards it to tinylog, depending on one flag that
 * startLoggingWithTinyLog sets once. Subclasses supply the tinylog configuration and the writer
 * classes expected to be active afterwards, and a warning is logged for any that are missing.
 */
package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.CommandLine
import okio.Path
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.tinylog.writers.Writer

/**
 * Logging before tinylog is configured: entries are kept in [messages] and written to stderr, then
 * handed to tinylog once [startLoggingWithTinyLog] has chosen the log files for the process.
 */
abstract class BootstrapLogger(private val commandLine: CommandLine) {
    /**
     * One buffered call. The throwable is kept separately so that the replay can pass it to
     * tinylog's throwable overloads.
     */
    data class LogEntry(val level: Level, val message: String, val throwable: Throwable? = null)

    /**
     * Grows with every call until tinylog starts, and is cleared right after the replay.
     */
    val messages: MutableList<LogEntry> = mutableListOf()

    /**
     * Compared case-insensitively with TRACE in isTraceEnabled, so both "trace" and "TRACE" turn
     * trace on.
     */
    var defaultLogLevel: String = "info"

    /**
     * Set only in startLoggingWithTinyLog and never reset.
     */
    private var tinylogEnabled = false

    abstract fun getExpectedWriters(): List<Class<out Writer>>

    /**
     * Sets the tinylog configuration for [appFlavor] and returns the log file pattern.
     */
    abstract fun configureTinyLog(appFlavor: AppFlavor): Path

    fun isTinylogEnabled(): Boolean = tinylogEnabled

    fun isTraceEnabled(): Boolean =
        commandLine.isTrace || defaultLogLevel.equals(Level.TRACE.name, ignoreCase = true)

    /**
     * Warnings and errors always reach stderr; the rest only in debug mode.
     */
    fun writeln(level: Level, message: String) {
        // Suppresses only the stderr echo. log still buffers the entry for the later replay.
        if (commandLine.disableStdioLogging) return
        // Relies on the declaration order of Level: WARN and the levels after it always print. For
        // example, INFO prints only when isDebug is set.
        if (level.ordinal >= Level.WARN.ordinal || commandLine.isDebug) {
            // padEnd(5) aligns the messages, as in "INFO  msg" and "ERROR msg".
            System.err.println("${level.name.padEnd(5)} $message")
        }
    }

    /**
     * Configures tinylog once per process and replays the buffered entries into it.
     */
    @Synchronized
    fun startLoggingWithTinyLog(appFlavor: AppFlavor) {
        if (tinylogEnabled) return
        // Runs before the flag is set. If the configuration throws, entries keep going to the
        // buffer.
        val logFile = configureTinyLog(appFlavor)
        // Must be set before the replay. Otherwise log would add the replayed entries to the same
        // list while it is being iterated.
        tinylogEnabled = true
        for (entry in messages) {
            log(entry.level, entry.message, entry.throwable)
        }
        messages.clear()
        Logger.info("Logging to $logFile")
        // The active writers can only be read from tinylog's own provider. With any other provider
        // this is null and the check is skipped.
        val writers = ProviderRegistry.getLoggingProvider().let { provider ->
            (provider as? org.tinylog.core.TinylogLoggingProvider)?.writers?.map { it.javaClass }
        }
        if (writers != null) {
            // An expected class counts as present when an active writer is that class or a
            // subclass of it.
            val missing = getExpectedWriters().filter { expected -> writers.none { expected.isAssignableFrom(it) } }
            if (missing.isNotEmpty()) Logger.warn("Log writers not active: ${missing.joinToString { it.simpleName }}")
        }
    }

    fun trace(message: String) {
        // Before tinylog starts, trace entries are dropped unless trace mode is on. After that
        // they always reach tinylog, whose configuration filters them.
        if (isTraceEnabled() || tinylogEnabled) log(Level.TRACE, message, null)
    }

    fun info(message: String) = log(Level.INFO, message, null)

    fun warn(message: String) = log(Level.WARN, message, null)

    fun warn(throwable: Throwable, message: String) = log(Level.WARN, message, throwable)

    fun error(throwable: Throwable, message: String) = log(Level.ERROR, message, throwable)

    @Synchronized
    private fun log(level: Level, message: String, throwable: Throwable?) {
        if (tinylogEnabled) {
            when (level) {
                // Each level calls the matching Logger overload. ERROR and any other level go to
                // the error branch.
                Level.TRACE -> if (throwable == null) Logger.trace(message) else Logger.trace(throwable, message)
                Level.DEBUG -> if (throwable == null) Logger.debug(message) else Logger.debug(throwable, message)
                Level.INFO -> if (throwable == null) Logger.info(message) else Logger.info(throwable, message)
                Level.WARN -> if (throwable == null) Logger.warn(message) else Logger.warn(throwable, message)
                else -> if (throwable == null) Logger.error(message) else Logger.error(throwable, message)
            }
        } else {
            messages += LogEntry(level, message, throwable)
            // The stack trace is appended only to the stderr line. The buffered entry keeps the
            // throwable itself.
            writeln(level, message + (throwable?.let { "\n" + it.stackTraceToString() } ?: ""))
        }
    }
}
