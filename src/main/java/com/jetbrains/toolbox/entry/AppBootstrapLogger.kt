/*
 * Builds the tinylog setup for the app. Every run gets a size-rolled UTF-8 file writer, and debug
 * runs that keep stdio logging also get an ANSI-colored console writer. getExpectedWriters reports
 * which writer classes to expect from the command-line flags. configureTinyLog writes the settings
 * and returns the log file pattern, whose prefix depends on the app flavor.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.log.BootstrapLogger
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.configuration.Configuration
import org.tinylog.writers.ConsoleWriter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

class AppBootstrapLogger(private val commandLine: CommandLine, private val logsDirectory: Path) : BootstrapLogger(commandLine) {
  override fun getExpectedWriters(): List<Class<out Writer>> {
    val writers = mutableListOf<Class<out Writer>>(
      RollingFileWriter::class.java
    )

    if (commandLine.isDebug) {
      writers += ConsoleWriter::class.java
    }
    return writers
  }

  override fun configureTinyLog(appFlavor: AppFlavor): Path {
    // Trace wins when both flags are given; with neither flag, the base class's defaultLogLevel is
    // used.
    val toolboxLevel = when {
      commandLine.isTrace -> "trace"
      commandLine.isDebug -> "debug"
      else -> defaultLogLevel
    }

    Configuration.set("toolboxLevel", toolboxLevel)
    Configuration.set("level", "trace")

    if (commandLine.isDebug && !commandLine.disableStdioLogging) {
      Configuration.set("writer2", "console")
      // Snapshot builds print just the time of day; other builds prefix a gray pid and the full
      // date.
      val dateFormat: String = if (Build.isSNAPSHOT) "{date:HH:mm:ss.SSS}" else "\u001B[37m{pid}\u001B[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"
      Configuration.set(
        "writer2.format",
        "$dateFormat \u001B[1m{level|size=5}\u001B[0m \u001B[34m{thread|size=13}\u001B[0m \u001B[1m{class-name|size=25}\u001B[0m {context: prefix}{message}",
      )
    }

    val logfileSizeLimit = "5mb"

    val logFilePrefix: Path = when (appFlavor) {
      AppFlavor.MainInstance -> logsDirectory.resolve("toolbox")
      AppFlavor.SecondaryInstance -> {
        val dateTimePattern = "yyyyMMdd.HHmmss.SSS"
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(dateTimePattern))
        val subDir = logsDirectory.resolve("secondary")
        // The millisecond timestamp plus the pid gives each secondary start its own file set, kept
        // in a separate subdirectory from the main instance's rolling files.
        subDir.resolve("toolbox.$timestamp.${ProcessHandle.current().pid()}")
      }
      AppFlavor.Frontend -> logsDirectory.resolve("toolbox-ui")
    }

    Configuration.set("writer1", "rolling file")
    Configuration.set("writer1.policies", "size: $logfileSizeLimit")
    Configuration.set("writer1.format", "${System.getProperty("TOOLBOX_VERSION")} {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=13} {class-name|size=25} {context: prefix}{message}")
    Configuration.set("writer1.file", "${logFilePrefix}.{count}.log")
    Configuration.set("writer1.latest", "${logFilePrefix}.latest.log")
    Configuration.set("writer1.charset", "UTF-8")
    Configuration.set("writer1.backups", "100")

    // The returned path still contains the {count} placeholder, which tinylog replaces with the
    // rolling index.
    return Configuration.get("writer1.file").toPath()
  }
}
