/*
 * Holds a serializable snapshot of a tool install: the phase reached, the installation, unpacked
 * and optional backup directories, and the build, with each path written through
 * OkioPathSerializer.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class State(
    val phase: Phase,
    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path,
    @Serializable(with = OkioPathSerializer::class)
    val unpackedDirectory: Path,
    @Serializable(with = OkioPathSerializer::class)
    val backupDirectory: Path?,
    val build: ToolBuild,
) {
    /**
     * kotlinx.serialization stores these constants by name, so renaming one breaks reading states
     * saved earlier.
     */
    enum class Phase {
        Init,
        BackupStarted,
        BackupFinished,
        MoveStarted,

        MoveFinished,
    }
}
