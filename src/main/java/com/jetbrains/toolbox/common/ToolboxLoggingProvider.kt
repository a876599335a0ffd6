package com.jetbrains.toolbox.common

import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.core.TinylogLoggingProvider
import org.tinylog.format.MessageFormatter
import org.tinylog.writers.Writer

/**
 * The tinylog provider of the app: tinylog's own, with a minimum [level] that the settings can
 * change while the app runs.
 */
class ToolboxLoggingProvider : TinylogLoggingProvider() {
    /** Starts at the "toolboxLevel" that the start configures, else at tinylog's own minimum. */
    @Volatile
    var level: Level = Configuration.get("toolboxLevel")?.let { name -> Level.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        ?: super.getMinimumLevel()

    override fun getMinimumLevel(): Level = maxOf(level, super.getMinimumLevel())

    override fun getMinimumLevel(tag: String?): Level = maxOf(level, super.getMinimumLevel(tag))

    override fun isEnabled(depth: Int, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(depth + 1, tag, level)

    override fun isEnabled(loggerClassName: String?, tag: String?, level: Level): Boolean =
        level >= this.level && super.isEnabled(loggerClassName, tag, level)

    override fun log(
        depth: Int, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?, obj: Any?,
        arguments: Array<out Any?>?,
    ) {
        // Loggers pass no argument array (null) for a plain message.
        if (level >= this.level) super.log(depth + 1, tag, level, exception, formatter, obj, *arguments.orEmpty())
    }

    override fun log(
        loggerClassName: String?, tag: String?, level: Level, exception: Throwable?, formatter: MessageFormatter?,
        obj: Any?, arguments: Array<out Any?>?,
    ) {
        if (level >= this.level) super.log(loggerClassName, tag, level, exception, formatter, obj, *arguments.orEmpty())
    }

    /** The writers of untagged entries at [level]. */
    fun getConfiguredWritersForDefaultTagAndErrorLevel(depth: Int, level: Level): Collection<Writer> =
        getWriters(null, level)
}
