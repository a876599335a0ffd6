/*
 * Prunes the logs folder and must run off the main thread, which each function asserts before
 * touching the disk. cleanupLogsFolder removes this process's dump and error log, walks the given
 * folder, keeps the two newest .hprof dumps, removes anything older than 14 days, then calls
 * cleanupOldStdOutputFiles, which prunes two-day-old stdout and stderr files in logsDirectory
 * instead. Failures are logged or swallowed, while CancellationException is rethrown.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

fun cleanupLogsFolder(dir: File) {
  assertNotMainThread("java.io.File.canonicalPath|lastModified|delete()")

  // remove the memory dump and error log written by the current process
  try {
    (dir / "toolbox-oom-${ProcessHandle.current().pid()}.hprof").delete()
    (dir / "toolbox-error-${ProcessHandle.current().pid()}.log").delete()
  }
  catch (c: CancellationException) {
    throw c
  }
  catch (ignored: Throwable) {}

  try {
    // Paths matching toolbox.*.log are kept. This is a lazy sequence, so each chain below re-walks
    // the folder and re-reads timestamps, and the 14-day pass no longer sees dumps the first pass
    // removed.
    val files = dir.walkBottomUp().filterNot {
      it.canonicalPath.contains("toolbox\\..*\\.log".toRegex())
    }.map {
      val date = try {
        Instant.fromEpochMilliseconds(it.lastModified())
      } catch (c: CancellationException) {
        throw c
      } catch (ignored: Throwable) {
        // An unreadable timestamp counts as now, so that file never reaches the 14-day limit.
        Clock.System.now()
      }
      it to date
    }

    // leave at most two memory dumps, the newest ones
    files.filter { it.first.name.endsWith(".hprof") }.sortedByDescending { it.second }.drop(2).forEach{
      Logger.info("Removing stale memory dump: ${it.first}...")
      try {
        it.first.delete()
      }
      catch (c: CancellationException) {
        throw c
      }
      catch (ignored: Throwable) {}
    }
    files.filter {
      val oldness = Clock.System.now() - it.second
      oldness > 14.days
    }.forEach {
      Logger.info("Removing stale file under logs: ${it.first}...")
      try {
        it.first.delete()
      }
      catch (c: CancellationException) {
        throw c
      }
      catch (ignored: Throwable) {}
    }

    cleanupOldStdOutputFiles()
  } catch (t: Throwable) {
    Logger.warn(t, "Failed to cleanup logs dir. ${t.message}")
  }
}

fun cleanupOldStdOutputFiles() {
  assertNotMainThread("java.io.File.lastModified|delete()|listFiles()")

  try {
    // A null from listFiles, such as for a missing folder, becomes an empty array, so nothing is
    // deleted.
    val logsDir = logsDirectory.toFile().listFiles() ?: emptyArray()

    logsDir.forEach { file ->
      if (file.name.endsWith("-stderr.txt", true) || file.name.endsWith("-stdout.txt", true)) {
        val lastModifiedMs = Clock.System.now().toEpochMilliseconds() - file.lastModified()
        // older than two days
        if (lastModifiedMs > 172800 * 1000L) {
          Logger.debug("Standard output file '$file' is too old, deleting it")
          if (!file.delete()) {
            Logger.info("Unable to delete standard output file '$file', probably it's still in use")
          }
        }
      }
    }
  } catch (t: Throwable) {
    Logger.warn(t, "Failed to cleanup logs directory")
  }
}
