/*
 * Extracts a downloaded build into a fresh temporary directory and reports the outcome as a
 * channel event. The package type picks an extractor. Self-contained programs use a built-in
 * copier, and archive types are matched to the first registered extractor that lists the type's
 * file extension. On success, the temp directory travels on in Unpacked. If extraction throws, the
 * partial output is deleted and either a Cancel request or an InstallFailed event is returned.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

@Suppress("unused")
class UnpackStateWorker(
    internal val fileSystem: FileSystem,
    private val packageExtractors: List<PackageExtractor>,
    private val fileUtils: FileUtils,
) : ChannelStateWorker<ChannelState.Unpacking> {

    override val state = ChannelState.Unpacking::class

    override suspend fun handle(state: ChannelState.Unpacking): ChannelEvent {
        val pkg = state.build.build
        val tmpDir = try {
            // The directory is named after the package id. If it cannot be created, the worker
            // fails early, before any extractor is looked up.
            fileUtils.createTempDirectory(pkg.id.toString())
        } catch (e: Exception) {
            Logger.error(e, "Failed to create temp directory")
            return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToCreateTempDirectory(e.message))
        }

        return try {
            findPackageExtractorFor(pkg.type, pkg.command)?.let { extractor ->
                extractor.extract(state.file, tmpDir, pkg.stripDirectories)
                ChannelEvent.Unpacked(tmpDir)
            } ?: run {
                Logger.error("Cannot find an extractor for package type ${pkg.type}")
                ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
            }
        } catch (e: Exception) {
            // On the JVM, coroutine cancellation throws this same exception type, so a cancelled
            // job maps to a Cancel request rather than a failure.
            val result = if (e is CancellationException) {
                Logger.info("Unpacking to '$tmpDir' canceled")
                ChannelEvent.Request.Cancel
            } else {
                Logger.error(e, "Failed to extract package to '$tmpDir'")
                ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToExtractPackage)
            }

            Logger.info("Removing partially extracted files from $tmpDir")
            // Cleanup runs for both cancellation and failure, before the event is returned.
            safeDelete(tmpDir)
            result
        }
    }

    /**
     * A failed delete is only logged, so the event chosen by the caller is still returned.
     */
    private fun safeDelete(tmpDir: Path) {
        try {
            fileSystem.deleteRecursively(tmpDir)
        } catch (e: Exception) {
            Logger.error(e, "Couldn't remove temp directory at '$tmpDir'")
        }
    }

    /**
     * Run, Copy and AppImage never consult the registered extractors. Each other type maps to one
     * extension; for example, TarGz needs an extractor whose set contains "tar.gz", and Unknown
     * gives null.
     */
    private fun findPackageExtractorFor(packageType: ApplicationPackageType, command: Path?): PackageExtractor? {
        return when (packageType) {
            ApplicationPackageType.Run,
            ApplicationPackageType.Copy,
            ApplicationPackageType.AppImage -> return copyPackageExtractor(command)
            ApplicationPackageType.Dmg -> FileExtension("dmg")
            ApplicationPackageType.Zip -> FileExtension("zip")
            ApplicationPackageType.TarGz -> FileExtension("tar.gz")
            ApplicationPackageType.Nsis -> FileExtension("exe")
            ApplicationPackageType.ToolboxWpf -> FileExtension("toolbox_wpf")
            ApplicationPackageType.ElectronBuilderNsis -> FileExtension("nsiselectronbuilder")
            ApplicationPackageType.Unknown -> return null
        }.let { requiredExtension ->
            packageExtractors.firstOrNull { it.supportedArchiveExtensions.contains(requiredExtension) }
        }
    }

    private fun copyPackageExtractor(command: Path?) = CopyPackageExtractor(command, this)

    /**
     * For packages that are the program itself: the download is copied into the directory under
     * the build's command name (or its own name) and made executable.
     */
    private class CopyPackageExtractor(private val command: Path?, private val worker: UnpackStateWorker) : PackageExtractor {
        // With an empty set, the extension lookup can never pick this extractor; it is only
        // reached through the Run, Copy and AppImage branch.
        override val supportedArchiveExtensions: Set<FileExtension> = emptySet()

        override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) {
            // With command "bin/tool", the file lands at destinationDirectory/bin/tool and its
            // parent is created first. Without a command, the archive's own file name is used, and
            // stripDirectories has no effect.
            val target = destinationDirectory.resolve(command ?: archive.name.toPath())
            target.parent?.let { worker.fileSystem.createDirectories(it) }
            worker.fileSystem.copy(archive, target)
            target.toFile().setExecutable(true)
        }
    }
}
