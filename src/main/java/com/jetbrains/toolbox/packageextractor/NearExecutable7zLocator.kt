/*
 * Finds 7z.exe by checking the application directory first and then the process working directory.
 * It throws if neither location has the file.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

class NearExecutable7zLocator(private val fileSystem: FileSystem, private val wellKnownPaths: WellKnownPaths) :
    SevenZipLocator {
    /**
     * Nothing is cached, so each read checks the file system again and may give a different
     * result.
     */
    override val executablePath: Path get() {
        val executable = wellKnownPaths.applicationDir.resolve("7z.exe")
        if (fileSystem.exists(executable)) {
            return executable
        }

        // Fall back to the process working directory
        val altExecutable = System.getProperty("user.dir").toPath().resolve("7z.exe")
        if (fileSystem.exists(altExecutable)) {
            return altExecutable
        }

        // Throws IllegalStateException to the caller reading the property.
        error("Failed to find 7zip executable")
    }
}
