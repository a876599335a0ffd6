/*
 * Acts as a tool refresh step that prunes rollback copies of a tool. onRefresh decides which
 * recorded backup entries to keep and deletes the directories of the rest through removeBackup. It
 * then returns a copy of the tool instance whose backup list drops only the entries whose deletion
 * succeeded. The keep limit and the expiry window are read from the settings flow's current value
 * on every call.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * How many earlier builds of each tool are kept for rolling back.
 */
val SelfSettings.backupLimit: Int
    get() = tools.backupLimit

class BackupDirectoryCleaner(
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val settings: StateFlow<SelfSettings>
) : ToolRefreshHandler {

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val backupOptions = toolInstance.channel.backupOptions
        val displayName = toolInstance.channel.displayNameWithoutVersion(toolInstance.tool)
        // Entries created before this instant count as expired and are never kept.
        val backupExpirationDate = clock.now().minus(settings.value.internal.backupCacheTTL)

        // Keeps up to backupLimit entries that still exist on disk, are not the running build and
        // are not expired, newest first. For example, a limit of 2 with three such entries keeps
        // the two latest. A limit of zero or less keeps nothing.
        val entriesToPreserve = if (settings.value.backupLimit > 0) {
            backupOptions.entries
                .asSequence()
                .filter { fileSystem.exists(it.directory) }
                .filterNot { it.buildNumber == toolInstance.tool.buildNumber }
                .filterNot { it.createdAt < backupExpirationDate }
                .sortedByDescending { it.createdAt }
                .take(settings.value.backupLimit)
                .toSet()
        } else {
            emptySet()
        }

        // Everything not kept is scheduled for removal, including entries whose directory no
        // longer exists.
        val backupEntriesToRemove = backupOptions.entries - entriesToPreserve

        if (backupEntriesToRemove.isEmpty()) {
            Logger.debug("No backups to remove for $displayName")
            return toolInstance
        }

        // Only paths whose deletion succeeded are collected, so entries that failed to delete stay
        // in the returned backup list.
        val removedDirectories = backupEntriesToRemove.mapNotNull { entry ->
            val backupDirectory = entry.directory
            Logger.info("Removing backup directory '${backupDirectory}' of $displayName, number of backups exceeds limit ${settings.value.backupLimit}")
            removeBackup(backupDirectory, displayName)
        }.toSet()


        return toolInstance.copy(
            channel = toolInstance.channel.copy(
                backupOptions = backupOptions.copy(
                    backupOptions.entries.filter {
                        it.directory !in removedDirectories
                    }.toSet()
                )
            )
        )
    }

    /**
     * Returns the path on success and null on any exception. The failure is logged rather than
     * rethrown, so one bad directory does not stop the others.
     */
    private fun removeBackup(backupDirectory: Path, displayName: String): Path? {
        try {
            fileSystem.deleteRecursively(backupDirectory)
            Logger.info("Removed backup directory '${backupDirectory}' of $displayName")
            return backupDirectory
        } catch (e: IOException) {
            Logger.error("Can't remove backup directory '${backupDirectory}' of $displayName, ${e.message}")
        } catch (e: Exception) {
            Logger.error(e, "Can't remove backup directory '${backupDirectory}' of $displayName")
        }

        return null
    }
}
