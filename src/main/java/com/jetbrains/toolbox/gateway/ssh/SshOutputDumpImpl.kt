/*
 * Copies each ssh process's command line and stderr lines into a log file under a per-environment
 * folder of the cache directory. Old files are pruned by a task registered with the scheduler at a
 * one-hour interval. getFilesForEnvironment lists the files that remain for one environment.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.openssh.OpenSshProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Writes the stderr of each ssh process to a file per environment and process, for the logs
 * archive; files older than a day are removed.
 */
class SshOutputDumpImpl(
    private val fileSystem: FileSystem,
    scheduler: BackgroundTaskScheduler,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    private val directory: Path = StandardPaths.toolboxCacheLocation.resolve("ssh_outputs")

    init {
        scheduler.runAndSchedule(1.hours) { removeOldDumps() }
    }

    private fun folderOf(devEnvironmentId: DevEnvironmentId): Path =
        directory.resolve("${devEnvironmentId.providerId}_${devEnvironmentId.environmentId}".replace(Regex("[^A-Za-z0-9._-]"), "_"))

    fun dumpOutput(devEnvironmentId: DevEnvironmentId, process: OpenSshProcess) {
        val folder = folderOf(devEnvironmentId)
        // The millisecond timestamp and the process id keep each process's file apart.
        val file = folder.resolve("${clock.now().toEpochMilliseconds()}_${process.id}.log")
        scope.launch(Dispatchers.IO) {
            try {
                fileSystem.createDirectories(folder)
                fileSystem.appendingSink(file).buffer().use { sink ->
                    sink.writeUtf8(process.command.joinToString(" ")).writeUtf8("\n")
                    // Each line is flushed as it arrives, so the file is readable while ssh still
                    // runs; the sink closes when the error output ends.
                    process.getErrorOutput().collect { sink.writeUtf8(it).writeUtf8("\n").flush() }
                }
            } catch (e: Exception) {
                Logger.warn(e, "Failed to dump the output of ssh process ${process.id}")
            }
        }
    }

    fun getFilesForEnvironment(devEnvironmentId: DevEnvironmentId): List<Path> =
        fileSystem.listOrNull(folderOf(devEnvironmentId)).orEmpty()

    private fun removeOldDumps() {
        val oldest = clock.now().minus(1.days).toEpochMilliseconds()
        for (folder in fileSystem.listOrNull(directory).orEmpty()) {
            for (file in fileSystem.listOrNull(folder).orEmpty()) {
                // Files whose metadata can't be read are skipped, and folders are never removed,
                // even when emptied.
                val modified = fileSystem.metadataOrNull(file)?.lastModifiedAtMillis ?: continue
                if (modified < oldest) fileSystem.delete(file)
            }
        }
    }
}
