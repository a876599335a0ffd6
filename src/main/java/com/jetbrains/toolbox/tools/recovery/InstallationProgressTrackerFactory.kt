package com.jetbrains.toolbox.tools.recovery

import kotlin.random.nextULong
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlin.random.Random
import okio.FileSystem
import okio.Path

/**
 * A factory for creating new [InstallationProgressTracker]s.
 *
 * @param directory the directory that will host the installation state files.
 * @param fileSystem the file system used for disk operations.
 * @param recoveryManager the recovery manager used for providing insights into current installation states.
 */
class InstallationProgressTrackerFactory(
    private val directory: Path,
    private val fileSystem: FileSystem,
    private val recoveryManager: RecoveryManager
) : InstallationProgressTracker.Factory {

    override fun installationStarted(
        build: ToolBuild,
        targetPath: Path,
        unpackedPath: Path
    ): InstallationProgressTracker {
        // Reuse a state file already recorded for this target so an interrupted install keeps its
        // earlier phase and backup path.
        val existingFile = recoveryManager.getStateFile(targetPath)
        val stateFilePath = existingFile?.path ?: findNewPath(targetPath.name)
        // A reused state keeps its own build and unpackedPath; the values passed to this call are
        // only used for a fresh Init state.
        val state = existingFile?.state ?: run {
            State(
                phase = State.Phase.Init,
                installationDirectory = targetPath,
                unpackedDirectory = unpackedPath,
                backupDirectory = null,
                build = build
            )
        }
        return InstallationProgressTrackerImpl(
            targetPath = targetPath,
            stateFile = stateFilePath,
            initialState = state,
            fileSystem = fileSystem,
        )
    }

    /**
     * Retries random hex suffixes until the name is unused, e.g. "idea-9f3c2a.state.json".
     */
    private fun findNewPath(prefix: String): Path {
        var stateFilePath: Path
        do {
            val unique = Random.Default.nextULong().toString(16)
            stateFilePath = directory.resolve("$prefix-$unique.state.json")
        } while (fileSystem.exists(stateFilePath))
        return stateFilePath
    }
}
