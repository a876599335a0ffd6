/*
 * Uninstalls a tool's Windows Control Panel registration, using the
 * WindowsRegistrationChannelExtension stored on the tool's channel. If the extension marks the
 * entry as managed by Toolbox, its Uninstall key under HKCU is deleted recursively. Otherwise the
 * handler runs the entry's own uninstaller. It takes the uninstall string from a fresh scan of
 * installed apps or, if none is found, from the string stored in the extension. runUninstaller
 * turns any thrown error into a failure result instead of letting it propagate.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class WindowsRegistrationUninstallHandler(
    private val win32Registry: Win32Registry,
    private val processRunner: ProcessRunner,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val fileSystem: FileSystem,
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // Tool can be only unregistered from Windows Registry Control Panel if integration was active
        val registrationExtension = toolInstance.channel.windowsRegistrationExtension ?: return UninstallResult.NotSupported

        /**
         * Integration was active, so:
         * If the entry is not managed by Toolbox, try to run its uninstaller.
         * If the entry is managed by Toolbox, delete the entry.
         */
        if (!registrationExtension.managedByToolbox) {
            val installationDirectory = toolInstance.channel.installationDirectory
            val installedApp = installedAppScanner.findApp(installationDirectory)

            /**
             * Try to call the uninstaller using the uninstall string of the scanned entry,
             * or the one remembered in the extension.
             */
            val uninstallString = installedApp?.uninstallString ?: registrationExtension.uninstallString
            Logger.debug("UninstallString=`$uninstallString`")
            if (uninstallString != null) {
                // A string that starts with a quote is split into a quoted executable and its
                // arguments. Any other string becomes the executable path as a whole, with an
                // empty argument list.
                val commandAndArguments = if (uninstallString.startsWith('"')) {
                    Win32Integration.convertStringToArgList(uninstallString)
                } else listOf(uninstallString)

                val (uninstallerExecutable, uninstallerArguments) = commandAndArguments.first().toPath() to commandAndArguments.drop(1)
                // The uninstaller is launched only if this executable exists on disk. Otherwise
                // control falls through to the directory check below.
                val fileExists = fileSystem.exists(uninstallerExecutable)
                Logger.debug("executable=`$uninstallerExecutable`, arguments=$uninstallerArguments, fileExists=$fileExists")

                if (fileExists) {
                    return runUninstaller(uninstallerExecutable, uninstallerArguments, installationDirectory)
                }
            }

            // With no usable uninstaller, a missing installation directory gives NotSupported,
            // while a directory that is still present gives UninstallerUnavailable.
            return if (!fileSystem.exists(installationDirectory)) {
                UninstallResult.NotSupported
            } else {
                UninstallResult.UninstallerUnavailable
            }
        } else {
            // Removes the whole key written for this uninstallId, including every value stored
            // under it.
            win32Registry.deleteKeyRecursively(
                Win32Registry.Hive.HKCU,
                """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\${registrationExtension.uninstallId}"""
            )

            return UninstallResult.Success
        }
    }

    private fun runUninstaller(
        uninstallerExecutable: Path,
        uninstallerArguments: List<String>,
        installationDirectory: Path,
    ): UninstallResult {
        // Any exception thrown while running the process is caught here. Its message becomes the
        // failure reason; when the message is null, the class name is used, as in "IOException
        // with an unknown reason".
        return runCatching {
            processRunner.executeProcessAndWait(uninstallerExecutable.toFile(), uninstallerArguments)

            // This result is returned as soon as executeProcessAndWait returns without throwing.
            UninstallResult.UninstallerStarted
        }.getOrElse { error ->
            Logger.error(error, "Failed to uninstall '$installationDirectory'")
            val reason = error.message ?: "${error::class.simpleName} with an unknown reason"
            UninstallResult.UninstallerProcessFailure(reason)
        }
    }
}
