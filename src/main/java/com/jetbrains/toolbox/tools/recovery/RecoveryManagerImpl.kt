/*
 * Scans the recovery directory for per-installation state files and uses them in two ways: retain
 * reports which of a set of paths a recorded installation still refers to, and handle, as the
 * worker for the Recovering channel state, puts a moved-away build back and then drops its record.
 * Both go through stateFiles, which rereads the directory on every call, so each answer reflects
 * the files present at that moment. A file that cannot be read or parsed is logged and skipped
 * instead of failing the whole scan.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Reads the state files that installations leave in [toolboxRecoveryLocation] while they run, and
 * puts a channel whose installation was cut off back together: when the old build was moved to
 * its backup but the new one never arrived, the backup goes back in place.
 */
class RecoveryManagerImpl(
    private val toolboxRecoveryLocation: Path,
    private val fileSystem: FileSystem,
    private val clock: Clock,
) : RecoveryManager, ChannelStateWorker<ChannelState.Recovering> {

    /**
     * The channel state this worker is registered for; handle is only given states of this class.
     */
    override val state: KClass<ChannelState.Recovering> = ChannelState.Recovering::class

    private fun stateFiles(): List<StateFile> {
        if (!fileSystem.exists(toolboxRecoveryLocation)) return emptyList()
        // Only names ending in ".state.json" are parsed, so other files in the directory are
        // ignored.
        return fileSystem.list(toolboxRecoveryLocation).filter { it.name.endsWith(".state.json") }.mapNotNull { file ->
            try {
                StateFile(file, jsonx.decodeFromString(State.serializer(), fileSystem.read(file) { readUtf8() }))
            } catch (e: Exception) {
                Logger.warn(e, "Cannot read installation state $file")
                null
            }
        }
    }

    override fun retain(paths: Collection<Path>): Set<Path> {
        // Collects every directory the readable records mention and drops the null ones. For
        // example, paths {A, B} with one record holding installation A and backup C gives {A}.
        val inUse = stateFiles().flatMap { listOfNotNull(it.state.installationDirectory, it.state.unpackedDirectory, it.state.backupDirectory) }.toSet()
        return paths.filter { it in inUse }.toSet()
    }

    /**
     * If two records name the same installation directory, the first in listing order wins.
     */
    override fun getStateFile(path: Path): StateFile? = stateFiles().firstOrNull { it.state.installationDirectory == path }

    override suspend fun handle(state: ChannelState.Recovering): ChannelEvent {
        // With no record, nothing was interrupted, so the channel is reported completed without
        // touching files.
        val stateFile = getStateFile(state.channel.installationDirectory)
            ?: return ChannelEvent.Completed(state.channel, state.tool)
        val recorded = stateFile.state
        val backup = recorded.backupDirectory
        // Restores only in phase BackupFinished or MoveStarted, and only when the installation
        // directory is gone but the backup still exists; in every other case the files stay as
        // they are.
        if (backup != null && recorded.phase in setOf(State.Phase.BackupFinished, State.Phase.MoveStarted)
            && !fileSystem.exists(recorded.installationDirectory) && fileSystem.exists(backup)
        ) {
            Logger.info("Restoring ${recorded.installationDirectory} from $backup after an interrupted installation (${clock.now()})")
            fileSystem.atomicMove(backup, recorded.installationDirectory)
        }
        // The record is deleted whether or not a restore happened, so it is not acted on again; if
        // the move throws, this line is not reached and the record stays.
        fileSystem.delete(stateFile.path)
        return ChannelEvent.Completed(state.channel, state.tool)
    }
}
