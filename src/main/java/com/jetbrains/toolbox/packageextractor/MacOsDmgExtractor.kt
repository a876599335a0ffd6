/*
 * Extracts a macOS disk image by mounting it read-only with hdiutil into a temp directory, then
 * copying a chosen subtree of the mount into the destination. A non-empty mount directory left
 * from earlier is force-detached first. Detach and deletion of the mount point sit in a finally
 * block, so they also run when attach or copy throws.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import kotlin.time.Duration.Companion.minutes
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class MacOsDmgExtractor(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val shellEnvironment: ShellEnvironment,
    private val fileUtils: FileUtils,
) : NonStrippingExtractor {

    override val supportedArchiveExtensions: Set<FileExtension> get() {
        return setOf(FileExtension("dmg"))
    }

    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        val hdiutil = shellEnvironment.findExecutable("hdiutil")
            ?: "/usr/bin/hdiutil".toPath()
        // Archive Foo.dmg requests the temp directory name toolbox-dmg-Foo.
        val mountBase = fileUtils.getTempDirectory("toolbox-dmg-${archive.name.removeSuffix(".dmg")}")
        val mountedImage = mountBase

        try {
            Logger.info("Mounting image into $mountedImage")
            if (fileSystem.exists(mountedImage) && fileSystem.list(mountedImage).isNotEmpty()) {
                processRunner.executeProcessAndWait(
                    path = hdiutil.toFile(),
                    arguments = listOf("detach", "-force", mountedImage.toString()),
                    timeout = 1.minutes
                )
            }

            fileSystem.createDirectory(mountedImage)
            // The flags skip Finder windows, the Finder sidebar, fsck and checksum verification,
            // and mount at the given directory instead of under /Volumes.
            processRunner.runProcessCancellable(
                path = hdiutil,
                arguments = listOf(
                    "attach",
                    "-readonly",
                    "-noautoopen",
                    "-noautofsck",
                    "-noverify",
                    "-nobrowse",
                    "-mountpoint",
                    mountedImage.toString(),
                    archive.toString()
                )
            )

            fileSystem.copyRecursively(
                resolveDirToCopy(mountedImage),
                destinationDirectory,
            )
        } finally {
            try {
                processRunner.executeProcessAndWait(
                    path = hdiutil.toFile(),
                    arguments = listOf("detach", "-force", mountedImage.toString()),
                    timeout = 1.minutes
                )
                // Deletion runs only if detach returned without throwing; any exception here is
                // logged, not rethrown, so it cannot replace an exception already raised in the
                // try block.
                fileSystem.delete(mountedImage)
            } catch (e: Exception) {
                Logger.error(e, "Cannot unmount dmg ${mountedImage}")
            }
        }
    }

    // A lone "Contents" directory, else the first .app bundle, else the mount root itself.
    private fun resolveDirToCopy(mountedDmg: Path): Path {
        val children = fileSystem.listOrNull(mountedDmg)
        if (children.isNullOrEmpty()) {
            return mountedDmg
        }

        // A mount holding only a Contents directory yields that directory; one holding Foo.app and
        // a README yields Foo.app; one holding only a README falls through to the mount root.
        if (children.size == 1 && children.single().name == "Contents" && fileSystem.metadataOrNull(children.single())?.isDirectory == true) {
            return children.single()
        }

        return children.find { it.name.endsWith(".app") } ?: mountedDmg
    }
}
