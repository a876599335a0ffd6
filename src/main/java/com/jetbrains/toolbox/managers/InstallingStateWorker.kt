/*
 * Moves a channel through the Installing state: it clears or relocates the target directory, moves
 * the unpacked build into place, builds the resulting InstalledTool, runs every installer over it
 * and returns a ChannelEvent for the outcome. handle drives the whole flow. It calls
 * allocateNewChannelDirectory when the target directory is already taken, and resolveAppInTmpDir
 * on macOS to choose what to move. A progress tracker is opened at the start of handle and closed
 * in a finally block, with the backup and move steps reported in between. A non-null resume stage
 * skips the clear-or-relocate step, and the stage MoveFinished also skips the move.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.backupLimit
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

class InstallingStateWorker(
    private val toolUninstaller: ToolUninstaller,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    installers: List<ToolInstaller>,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val os: OS.Type,
    private val settings: StateFlow<SelfSettings>,
    private val buildMapper: BuildMapper,
    private val trackerFactory: InstallationProgressTracker.Factory,
) : ChannelStateWorker<ChannelState.Installing> {


    /**
     * Sorted ascending by getPriority, so in handle the installer with the lowest value runs first
     * and each later one receives the tool as already changed by the ones before it.
     */
    private val installers = installers.sortedBy { it.getPriority() }

    /**
     * Reports the state class this worker handles, ChannelState.Installing.
     */
    override val state: KClass<ChannelState.Installing>
        get() = ChannelState.Installing::class

    /**
     * Handle reports failures as events rather than exceptions. It returns UninstallFailed or
     * InstallFailed with a reason, and on success it returns Copied with the updated channel and
     * the new tool.
     */
    override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
        val tool = state.tool
        val stage = state.stage
        // The tracker is created before any file work so that installationFinished in the outer
        // finally always pairs with it, including after the early returns below.
        val tracker = trackerFactory.installationStarted(
            state.build,
            state.channel.installationDirectory,
            state.unpackedDirectory
        )
        try {
            try {
                // A null stage means a fresh attempt. Any other stage is a resumption that reuses
                // the stored channel, because the earlier attempt already dealt with the previous
                // build and the target directory.
                val channel = when (stage) {
                    null -> {
                        when (tool) {
                            is InstalledTool -> {
                                // A backup is only made when backups are enabled and this build has no backup yet
                                val backupOptions = state.channel.backupOptions

                                // A backupLimit of zero or less turns backups off. The random
                                // unsigned suffix keeps a new backup directory name apart from any
                                // leftover directory with the same tool id and build number.
                                var backupDirectory = if (settings.value.backupLimit > 0 &&
                                    backupOptions.entries.none { it.buildNumber == tool.buildNumber }
                                ) {
                                    val name = "${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}"
                                    StandardPaths.toolboxBackupDir.resolve(name)
                                } else {
                                    null
                                }
                                // The tracker receives null when no backup will be made.
                                tracker.backupStarted(backupDirectory)
                                if (backupDirectory != null) {
                                    Logger.info("Using '$backupDirectory' for backup")
                                }

                                val uninstallResult =
                                    toolUninstaller.uninstall(ToolInstance(state.channel, tool), backupDirectory)
                                // On a failed uninstall, any backup directory created for it is
                                // removed. An IOException from that cleanup is only logged, so
                                // UninstallFailed is still returned.
                                if (uninstallResult !is UninstallResult.Success) {
                                    Logger.warn("Couldn't uninstall $tool from ${state.channel.installationDirectory}: $uninstallResult")
                                    backupDirectory?.let {
                                        try {
                                            fileSystem.deleteRecursively(it)
                                        } catch (e: IOException) {
                                            Logger.error(e, "Cannot delete unnecessary backup directory $it")
                                        }
                                    }
                                    return ChannelEvent.UninstallFailed(uninstallResult)
                                }
                                tracker.backupFinished()
                                if (backupDirectory == null) {
                                    state.channel
                                } else {
                                    // The new backup entry is appended with the current clock
                                    // time. Existing entries are kept here as they are.
                                    state.channel.copy(
                                        backupOptions = backupOptions.copy(
                                            entries = backupOptions.entries + ChannelBackupEntry(
                                                backupDirectory!!,
                                                tool.buildNumber, clock.now()
                                            )
                                        ),
                                    )
                                }
                            }

                            is InstallingTool -> {
                                // A reinstall-from-scratch keeps the planned directory when it is
                                // free. Otherwise it picks a numbered sibling in the same parent.
                                if (!fileSystem.exists(state.channel.installationDirectory)) {
                                    // Nothing to do, just continue
                                    state.channel
                                } else {
                                    Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")
                                    val newInstallationDirectory =
                                        state.channel.installationDirectory.parent?.let {
                                            allocateNewChannelDirectory(
                                                it,
                                                state.build
                                            )
                                        }
                                    if (newInstallationDirectory == null) {
                                        Logger.error("Cannot select installation directory for ${state.channel.displayNameWithVersion(state.tool)}")
                                        return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotSelectInstallationDirectory)
                                    }
                                    state.channel.copy(installationDirectory = newInstallationDirectory)
                                }
                            }
                        }
                    }

                    else -> state.channel
                }

                val installationDirectory = channel.installationDirectory

                try {
                    // MoveFinished means an earlier attempt already moved the files, so only the
                    // tool and history steps remain.
                    if (stage != ChannelEvent.ResumeInstallation.Stage.MoveFinished) {
                        tracker.moveStarted(installationDirectory)
                        // Atomically move updated version to channel directory
                        if (OS.isMac) {
                            fileSystem.safeAtomicMove(
                                resolveAppInTmpDir(state.unpackedDirectory),
                                installationDirectory,
                                overwriteExisting = stage != null
                            )
                        } else {
                            fileSystem.safeAtomicMove(
                                state.unpackedDirectory, installationDirectory,
                                overwriteExisting = stage != null
                            )
                        }
                        tracker.moveFinished()
                    }
                } catch (e: Exception) {
                    // Any exception from the move, on either platform, is turned into
                    // CannotMoveFiles naming the target path.
                    Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $installationDirectory")

                    return ChannelEvent.InstallFailed(
                        FailedUpdate.Reason.Failed.CannotMoveFiles(
                            installationDirectory.toString()
                        )
                    )

                }

                val version = state.build.version
                val build = state.build.build
                // newTool is a var because the installer loop below replaces it step by step.
                var newTool = when (tool) {
                    is InstalledTool -> {
                        // When updating, refresh the existing tool from the new build and the detected instance
                        toolInstanceHelper.updateToolFromToolBuildAndDetected(
                            tool,
                            state.build,
                            localToolScanner.scanTool(installationDirectory)
                        )
                    }

                    else -> {
                        // When installing, create the tool instance from details

                        val detectedInstance = localToolScanner.scanTool(installationDirectory)
                        // A tool detected on disk is preferred over feed data.
                        if (detectedInstance != null) {
                            // The scanned instance supplies the on-disk details, while the feed
                            // tool, version and build fill in the rest.
                            toolInstanceHelper.createInstalledTool(detectedInstance, state.build.tool, version, build)
                        } else {
                            val embeddedClient =
                                build.embeddedClient
                            // The embedded client's own command is used when it has one, otherwise
                            // the build command. The value is null when the build has no embedded
                            // client.
                            val embeddedClientLaunchCommand = embeddedClient?.let { it.command ?: build.command }
                            InstalledTool(
                                toolId = tool.toolId,
                                toolName = tool.toolName,
                                icon = version.icon,
                                versionName = version.name,
                                majorVersion = version.majorVersion,
                                buildNumber = build.id,
                                ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(tool.toolId, build.id),
                                launchCommandDefault = build.command,
                                supportsRemoteDevelopment = build.supportsRemoteDevelopment,
                                javaPath = null,
                                propertiesDetected = false,
                                fileAssociationsSupport = build.fileAssociationsSupport,
                                postInstall = build.postInstall,
                                preUninstall = build.preUninstall,
                                extensions = tool.extensions
                            ).run {
                                // Every existing ClientToolExtension is replaced by one carrying
                                // the new launch command, and one is appended when none exists.
                                // Either way the fresh tool ends up with at least one.
                                if (extensions.any { it is ClientToolExtension }) {
                                    copy( extensions =
                                        extensions.map { ext -> if (ext is ClientToolExtension) ClientToolExtension(embeddedClientLaunchCommand) else ext}
                                    )
                                } else copy(extensions = extensions + ClientToolExtension(embeddedClientLaunchCommand))
                            }
                        }
                    }
                }

                // Execute installers
                installers.forEach {
                    // Each installer receives the tool returned by the previous one, so the order
                    // set in the constructor matters.
                    newTool = it.install(newTool, state)
                }

                // The installed build leads the history, taken back to where that build stood in it (a roll-back);
                // the one after it is the roll-back target.
                val history = channel.history.run { val back = builds.indexOf(build.id) + 1; copy(builds = listOf(build.id) + builds.drop(back), toolBuilds = listOf(state.build) + toolBuilds.drop(back)) }
                // For the history built above with builds [B, A, C]: installing A gives indexOf 1
                // and back 2, so the result is [A, C]. Installing a new D gives indexOf -1 and
                // back 0, so the result is [D, B, A, C]. toolBuilds drops the same count.
                return ChannelEvent.Copied(channel.copy(history = history), newTool)
            } catch (e: Exception) {
                // ensureActive rethrows if the coroutine was cancelled, so cancellation propagates
                // instead of being reported as FailedToInstall.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Couldn't install ${tool.toolName} ${tool.versionName}")
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(tool.toolName))
            }
        } finally {
            // This runs on every exit path, including the early returns for uninstall, directory
            // and move failures.
            tracker.installationFinished()
        }
    }

    /**
     * Tries to find a new unique directory name for a given channel
     * Tries indices 1..128
     *
     * @param baseDir base directory to place the channel
     * @param build channel details
     * @return unique directory, or null if every index is taken
     */
    private fun allocateNewChannelDirectory(baseDir: Path, build: ToolBuild): Path? {
        // The first index from 1 to 128 whose path does not exist is chosen. If all 128 exist,
        // null is returned and handle reports CannotSelectInstallationDirectory.
        for (i in (1..128)) {
            val directoryName = baseDir.resolve(build.directoryName(os, i))
            if (!fileSystem.exists(directoryName)) {
                return directoryName
            }
        }
        return null
    }

    /**
     * Resolves the directory to move on macOS: the unpacked directory itself when it is empty or only holds
     * a "Contents" directory, otherwise the first ".app" inside it, falling back to the unpacked directory.
     * @param dir unpacking destination
     * @return directory where the "app" resides
     */
    private fun resolveAppInTmpDir(dir: Path): Path {
        // A missing or unlistable directory gives null, which, like an empty listing, returns dir
        // unchanged.
        val dirContent = fileSystem.listOrNull(dir)
        if (dirContent.isNullOrEmpty()) return dir

        // A lone Contents directory means dir is itself the bundle root, so it is moved as it is.
        if (dirContent.size == 1 && dirContent.single().name == "Contents" &&
            fileSystem.metadataOrNull(dirContent.single())?.isDirectory == true
        ) {
            return dir
        }

        // The first entry in listing order whose name ends in .app is chosen. If there is none,
        // dir itself is used.
        return dirContent.firstOrNull {
            it.name.endsWith(".app")
        } ?: dir
    }
}
