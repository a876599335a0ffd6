/*
 * Tracks installation phases by holding the current State in an atomic reference and writing it as
 * JSON to the state file after every change. The started and finished notifications copy the state
 * with a new phase, and backupStarted and moveStarted also record a directory;
 * installationFinished sets the state to null, which deletes the file.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.jsonx
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * The implementation for [InstallationProgressTracker].
 *
 * @param targetPath the target installation reference.
 * @param stateFile the file to persist the state information.
 * @param initialState the initial state to start with.
 */
class InstallationProgressTrackerImpl(
    private val targetPath: Path,
    private val stateFile: Path,
    initialState: State,
    private val fileSystem: FileSystem,
) : InstallationProgressTracker {

    private val state = AtomicReference<State?>(initialState)

    override suspend fun backupStarted(target: Path?) {
        updateState { currentState ->
            currentState?.copy(
                phase = State.Phase.BackupStarted,
                backupDirectory = target
            )
        }
    }

    override suspend fun backupFinished() {
        updateState { currentState ->
            currentState?.copy(
                phase = State.Phase.BackupFinished,
            )
        }
    }

    override suspend fun moveStarted(target: Path) {
        updateState { currentState ->
            currentState?.copy(
                phase = State.Phase.MoveStarted,
                installationDirectory = target,
            )
        }
    }

    override suspend fun moveFinished() {
        updateState { currentState ->
            currentState?.copy(
                phase = State.Phase.MoveFinished,
            )
        }
    }

    override suspend fun installationFinished() {
        updateState { null }
    }

    fun updateState(transform: (State?) -> State?) {
        try {
            // updateAndGet may rerun the transform when another thread updates at the same time,
            // so transforms must stay free of side effects.
            val newState = state.updateAndGet(transform)
            Logger.debug("Tool '$targetPath' is in '${newState?.phase}' state")
            // A null state comes from installationFinished or from copying an already cleared
            // state, so the file is removed rather than written.
            if (newState == null) {
                fileSystem.forceDeleteRecursively(stateFile)
            } else {
                // Creating the parent first lets the sink open a file in a directory that does not
                // yet exist.
                stateFile.parent?.let { fileSystem.createDirectories(it) }
                fileSystem.sink(stateFile).buffer().use {
                    jsonx.encodeToBufferedSink(State.serializer(), newState, it)
                }
            }
        } catch (exception: Exception) {
            // Failures are only logged, so the in-memory state may have advanced while the file on
            // disk still holds an older one.
            Logger.error(exception, "Failed to update the installation state.")
        }
    }
}
