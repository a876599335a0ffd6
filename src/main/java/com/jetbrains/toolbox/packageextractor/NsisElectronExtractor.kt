package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import okio.Path

/**
 * Handles NSIS installers built by electron-builder, which wrap the app in a second 7z archive.
 */
class NsisElectronExtractor(private val fileSystem: FileSystem, private val processRunner: ProcessRunner, private val sevenZipLocator: SevenZipLocator) : NonStrippingExtractor {

    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("nsiselectronbuilder"))

    /**
     * Windows NSIS Electron apps contain all the files needed to run the application in a single `app-64.7z` or
     * `app-32.7z` file in the `$PLUGINSDIR` directory. So in order to extract the app we need to extract the outer
     * archive to get at the `$PLUGINSDIR` directory, then extract the inner archive inside that to get at the app files.
     */
    override suspend fun extract(archive: Path, destinationDirectory: Path) {
        val sevenZipExe: Path = sevenZipLocator.executablePath
        // 7-Zip "x" keeps the archive's paths, "-y" answers every prompt with yes, and "-o" takes
        // the output directory with no space.
        processRunner.runProcessCancellable(sevenZipExe, listOf("x", "-y", "-o$destinationDirectory", archive.toString()))


        // The dollar sign is escaped so this is the literal folder name, not a string template.
        val pluginsDir = destinationDirectory / "\$PLUGINSDIR"

        // Everything the outer archive produced except $PLUGINSDIR is removed, so only the inner
        // archive's files remain.
        fileSystem.listOrNull(destinationDirectory)?.filter {
            it != pluginsDir
        }?.forEach { it.let(fileSystem::deleteRecursively) }

        // The 64-bit archive is preferred when both are present.
        val appRoot = listOf("app-64.7z", "app-32.7z")
            .map { pluginsDir / it }
            .find { fileSystem.exists(it) }
            ?: error("App root to unpack not found in $pluginsDir. Files there: ${fileSystem.listOrNull(pluginsDir)?.joinToString()}")

        processRunner.runProcessCancellable(sevenZipExe, listOf("x", "-y", "-o$destinationDirectory", appRoot.toString()))
        // $PLUGINSDIR is deleted last because the inner archive lives inside it.
        fileSystem.deleteRecursively(pluginsDir)
    }

}
