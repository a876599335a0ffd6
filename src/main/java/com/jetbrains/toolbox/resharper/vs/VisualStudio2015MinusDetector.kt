/*
 * Finds Visual Studio installs registered under the HKLM VisualStudio registry key, in both the
 * redirected 32-bit view and the native view. For each version subkey, it checks that the recorded
 * InstallDir and its devenv.exe exist on disk. It then yields one system instance and one instance
 * for each matching HKCU user hive. Version numbers become display names through a fixed
 * version-to-year table.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VisualStudio2015MinusDetector(
    private val win32Registry: Win32Registry,
    private val fileSystem: FileSystem
) : VisualStudioDetector {

    /**
     * Keys are registry version subkey names. An unlisted version such as "16.0" keeps its raw
     * number, giving "Visual Studio 16.0".
     */
    private val ourVsMarketingVersionsMap = mapOf(
        "8.0" to "2005",
        "9.0" to "2008",
        "10.0" to "2010",
        "11.0" to "2012",
        "12.0" to "2013",
        "14.0" to "2015",
        "15.0" to "2017"
    )

    private val vsBaseRegPath = "SOFTWARE\\Microsoft\\VisualStudio"

    override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
        return mutableSetOf<VisualStudioInstance>().apply {
            // Both registry views are scanned, the redirected one first, so a version recorded in
            // either view is found. Both passes add to the same set.
            for (wow6432 in listOf(true, false)) {
                for (vsVersion in win32Registry.listKeys(Win32Registry.Hive.HKLM, vsBaseRegPath, wow6432)) {
                    addAll(detectAllInstances(vsVersion, wow6432))
                }
            }
        }.toSet()
    }

    private fun detectAllInstances(vsVersion: String, wow6432: Boolean): Sequence<VisualStudioInstance> {
        // A missing InstallDir value, or a directory that no longer exists, is skipped without
        // logging, unlike the missing-executable case below.
        val installDir = win32Registry.readValue(Win32Registry.Hive.HKLM, vsBaseRegPath + "\\" + vsVersion, "InstallDir", wow6432)
            ?.toPath()
        if (installDir == null || !fileSystem.exists(installDir)) {
            return emptySequence()
        }
        val devenvExe = installDir.resolve("devenv.exe")
        if (!fileSystem.exists(devenvExe)) {
            Logger.info("InstallDir for Visual Studio $installDir is present, but executable $devenvExe is missing")
            return emptySequence()
        }
        Logger.info("Detected Visual Studio version $vsVersion at $installDir")
        val vsDisplayName = "Visual Studio " + (ourVsMarketingVersionsMap[vsVersion] ?: vsVersion)

        val systemInstance = sequenceOf(
            VisualStudioInstance(
                null, vsDisplayName, BuildNumber(vsVersion),
                "", devenvExe
            )
        )
        // User hives are HKCU keys named after the version with a suffix, e.g. "14.0Exp"; "_"-suffixed keys are skipped
        val userInstances =
            win32Registry.listKeys(Win32Registry.Hive.HKCU, vsBaseRegPath, wow6432)
                .asSequence()
                .filter { it != vsVersion && it.startsWith(vsVersion) && !it.startsWith("${vsVersion}_") }
                .map { it.removePrefix(vsVersion) }
                .onEach { Logger.info("Detected Visual Studio User Hive $it") }
                .map {
                    VisualStudioInstance(
                        null, vsDisplayName, BuildNumber(vsVersion),
                        it, devenvExe
                    )
                }

        // The system instance, which has an empty hive name, comes first, followed by the hives.
        // The HKCU key listing has already run, but hive filtering and logging happen only when
        // the caller consumes the sequence.
        return systemInstance + userInstances
    }
}
