package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.Path

/**
 * Each callback records one installation phase. In the implementation here, every call rewrites a
 * state file and installationFinished deletes it, so a file left behind points to an install that
 * did not finish.
 */
interface InstallationProgressTracker {

    /**
     * Notifies the tracker of the state of the old installation is being backed up.
     */
    suspend fun backupStarted(target: Path?)

    /**
     * Notifies the tracker of the state of the old installation is backed up.
     */
    suspend fun backupFinished()

    /**
     * Notifies the tracker that the new installation is being moved to its final location.
     */
    suspend fun moveStarted(target: Path)

    /**
     * Notifies the tracker that the new installation has been moved to its final location.
     */
    suspend fun moveFinished()

    /**
     * Notifies the tracker that the installation has been completed.
     */
    suspend fun installationFinished()

    /**
     * An interface for creating new installation progress trackers.
     */
    fun interface Factory {

        /**
         * Notifies the factory that the installation for [build] is in progress.
         *
         * @param build the build being installed.
         * @param targetPath the target installation reference.
         * @param unpackedPath The unpacked installation to be moved to the target.
         * @return a new tracker for monitoring the installation phases.
         */
        fun installationStarted(
            build: ToolBuild,
            targetPath: Path,
            unpackedPath: Path
        ): InstallationProgressTracker
    }
}
