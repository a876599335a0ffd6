/*
 * Unpacks gzip-compressed tar archives by running the system tar found through the shell
 * environment, letting tar itself drop leading path components. One output stream of the process
 * is discarded and the other is logged line by line as warnings.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.Path
import org.tinylog.kotlin.Logger

class UnixTarGzExtractor(private val shellEnvironment: ShellEnvironment, private val processRunner: ProcessRunner) : PackageExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("tar.gz"), FileExtension("tgz"))

    override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
        val arguments = mutableListOf("-xzf", archive.toString(), "-C", destinationDirectory.toString())
        // The flag is added only for positive counts, so zero or a negative count extracts as-is;
        // with 1, app-1.0/bin/x lands as bin/x.
        if (stripDirectories > 0) {
            arguments.add("--strip-components=$stripDirectories")
        }

        // A missing tar throws IllegalStateException before any process is started.
        val tar = shellEnvironment.findExecutable("tar") ?: error("Cannot find tar command")

        processRunner.runProcessCancellable(tar, arguments, ProcessOutputHandler.Discard,
                ProcessOutputHandler.ReadLineByLine {
                    Logger.warn(it)
                })
    }
}
