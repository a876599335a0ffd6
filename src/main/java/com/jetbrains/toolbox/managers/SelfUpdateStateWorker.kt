/*
 * Handles the self-update channel state by starting the freshly unpacked build as an installer and
 * then ending the running process. handle first builds the installer's argument list. It then
 * picks the executable inside the unpacked directory for the current OS. It launches that
 * executable through the process launcher, closes a shown window and asks the exit trigger to
 * quit. Any throwable along the way becomes a Failed event unless the coroutine itself was
 * cancelled, and snapshot builds fail before anything is launched.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.window.WindowState
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

internal class SelfUpdateStateWorker(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val processLauncher: ProcessLauncher,
    private val windowManager: WindowManager,
    private val os: OS.Type,
    private val exitTrigger: ExitTrigger,
    private val osIntegrationManager: OSIntegrationManager,
    private val plistResolver: PlistResolver?
) : ChannelStateWorker<ChannelState.SelfUpdate> {
    override val state: KClass<ChannelState.SelfUpdate>
        get() = ChannelState.SelfUpdate::class

    /**
     * Returns Failed instead of throwing for ordinary errors, so callers receive a ChannelEvent on
     * every path except cancellation.
     */
    override suspend fun handle(state: ChannelState.SelfUpdate): ChannelEvent {
        if (Build.isSNAPSHOT) {
            return ChannelEvent.Failed(notr("Cannot update the app running from sources"))
        }
        return try {
            Logger.info("Upgrade: starting installed build")
            // This process's id goes after --wait-for-pid, so the launched build is told which
            // process to wait for.
            val pid = ProcessHandle.current().pid()
            val arguments = mutableListOf("--install", "--wait-for-pid", "$pid").also {
                // On Mac the install target is always the current application directory; Linux may
                // add its own target further down.
                if (os == OS.Type.Mac) {
                    it.add("--install-target")
                    it.add("${StandardPaths.applicationDir}")
                }

                if (commandLine.isDebug) {
                    it.add("--debug")
                }

                // An unfocused window adds --minimize to the new build's arguments.
                if (!windowManager.isWindowFocused.value) {
                    it.add("--minimize")
                }
            }

            val update = state.changeOptions.update
            // A command from the update metadata is a path relative to the unpacked directory.
            // Without one, Windows gets jetbrains-toolbox.exe. Linux gets bin/jetbrains-toolbox
            // only when the unpacked directory has a bin folder, and jetbrains-toolbox otherwise.
            val command: Path = update?.build?.build?.command ?: run {
                when {
                    os == OS.Type.Windows -> {
                        "jetbrains-toolbox.exe".toPath()
                    }

                    os == OS.Type.Linux && fileSystem.exists(state.unpackedDirectory.resolve("bin")) -> {
                        "bin".toPath() / "jetbrains-toolbox"
                    }

                    else -> {
                        "jetbrains-toolbox".toPath()
                    }
                }
            }

            Logger.debug("Next Toolbox command: $command")

            val launchCommand: Path = when (os) {
                OS.Type.Mac -> {
                    // On Mac the app bundle found under the unpacked directory is used, or the
                    // directory itself. If the plist resolver is absent or returns null, the path
                    // falls back to the unpacked directory plus the command.
                    val appDirectory = fileSystem.getMacAppUnderDirectory(state.unpackedDirectory) ?: state.unpackedDirectory
                    plistResolver?.resolveExecutablePath(appDirectory) ?: state.unpackedDirectory / command
                }

                else -> {
                    state.unpackedDirectory / command
                }
            }

            // For a Linux build that is not an AppImage, --install-target is added only when the
            // current installation path differs from the default. --install-source is always added
            // in this case.
            if (os == OS.Type.Linux && !with(OSIntegrationManagerLinux) { launchCommand.isAppImage }) {
                Logger.debug("Toolbox distribution is not AppImage, adding custom installation source and target directories.")
                val currentInstallationPath = osIntegrationManager.installationPath
                Logger.debug("Comparing current installation path: $currentInstallationPath to default: ${OSIntegrationManagerLinux.defaultInstallationPath}")
                if (currentInstallationPath != OSIntegrationManagerLinux.defaultInstallationPath) {
                    Logger.info("Toolbox installed in $currentInstallationPath (default ${StandardPaths.applicationDir}). Updating into $currentInstallationPath.")
                    arguments.add("--install-target")
                    arguments.add(currentInstallationPath.toString())
                }

                arguments.add("--install-source")
                arguments.add(state.unpackedDirectory.toString())
            }

            // In test access mode each listed variable name maps to its current value, or to an
            // empty string when unset, and is passed on to the child.
            val envVariables = if (isTbeTestAccessEnabled()) {
                val envs = System.getenv()

                val originalVariables = (listOf(
                    "LOCALAPPDATA",
                    "APPDATA",
                    "USERPROFILE",
                    "HOME",
                ) + TbeTestConstants.entries.map { it.value })
                    .associateWith { envs.getOrDefault(it, "") }

                originalVariables
            } else {
                emptyMap()
            }

            // Test access mode also appends the fixed set of flags below.
            if (isTbeTestAccessEnabled()) {
                arguments.add("--update-failed")
                arguments.add("--eua-version-accepted")
                arguments.add(999.toString())
                arguments.add("--onboarding-finished")
            }

            // Pass the last --jvm-args option on to the updated app
            commandLine.arguments.findLast { it.startsWith("--jvm-args") }?.let { arguments.add(it) }

            Logger.info("Launching $launchCommand")

            // The launch happens before the window closes, so a launch failure is caught below
            // while this process is still running.
            processLauncher.executeProcess(launchCommand, ProcessParameters(arguments, additionalEnvironment = envVariables))

            // Waits one second after closing a shown window, before calling exit.
            if (windowManager.windowState.value == WindowState.Shown) {
                windowManager.closeWindow()
                delay(1.seconds)
            }

            exitTrigger.exit("The updated app is starting, closing the current process")
        } catch (ex: Throwable) {
            // Rethrows if the coroutine was cancelled, so cancellation is never reported as a
            // Failed update.
            coroutineContext.ensureActive()
            Logger.error(ex, "Failed to start app for the update")
            ChannelEvent.Failed(trl("Failed to update {{appName}}", "appName" to "Toolbox"))
        }
    }

}
