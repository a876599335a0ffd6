/*
 * Decides whether an installed channel should be removed, and records launcher use for one tool.
 * Only channels whose tool id equals WellKnownApplications.jetBrainsClient are ever considered;
 * every other channel is kept. After such a client is installed, postInstallHook sets the launcher
 * file's last-access time from the injected clock, so a fresh install starts out as recently used.
 * toBeDeleted later reads that access time, or falls back to the installation directory's
 * modification time, and finishCheck compares it with a 14-day threshold.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import java.nio.file.Files
import java.nio.file.attribute.FileTime

import kotlin.time.Duration.Companion.days

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

import okio.FileSystem

import org.tinylog.kotlin.Logger

@Suppress("DuplicatedCode")
internal class ToolCleanupManagerImpl(
    private val fileSystem: FileSystem,
    private val clock: Clock,
) : ToolCleanupManager {

    /**
     * Age after which an unused client becomes eligible for deletion. For example, with now at day
     * 20, anything last used before day 6 qualifies.
     */
    private val clientCleanupPeriod = 14.days

    override suspend fun postInstallHook(toolInstance: ToolInstance) {
        if (toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient) return

        try {
            Logger.debug("Updating frontend launcher access time")
            // The launch command path is resolved against the channel's installation directory,
            // and nothing is written when there is no launch command. Any exception is logged as a
            // warning and not rethrown.
            toolInstance.launchCommand?.let { command ->
                Files.setAttribute(
                    command.resolve(toolInstance.channel.installationDirectory).toNioPath(), "lastAccessTime",
                    FileTime.from(clock.now().toJavaInstant())
                )
            }
        } catch (e: Exception) {
            Logger.warn(e, "Error occurred during post-install hook")
        }
    }

    override suspend fun toBeDeleted(channel: ChannelState): Boolean {
        return when {
            channel.tool.toolId == WellKnownApplications.jetBrainsClient -> {
                modifiedBeforeCleanupThreshold(channel)
            }

            else -> {
                false
            }
        }
    }

    /**
     * Prefers the launcher's last-access time. It uses the directory's last-modified time when
     * there is no launch command or no access time. It returns false when neither is available, so
     * a channel it cannot decide on is kept.
     */
    private fun modifiedBeforeCleanupThreshold(channel: ChannelState): Boolean {
        val installedInstance = channel.toToolInstanceOrNull()
        val clientPath = installedInstance?.launchCommand

        val usedOrInstalledAt = if (clientPath != null) {
            fileSystem.metadataOrNull(clientPath.resolve(channel.channel.installationDirectory))
                ?.lastAccessedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
        } else {
            null
        }
        if (usedOrInstalledAt != null) return finishCheck(channel, usedOrInstalledAt = usedOrInstalledAt)

        // No launcher access time available: fall back to the installation directory's modification time
        if (clientPath == null) {
            Logger.warn("Unable to locate executable for ${channel.channel.displayNameWithVersion(channel.tool)}. Checking installation directory last modification time.")
        } else {
            Logger.warn("${channel.channel.displayNameWithVersion(channel.tool)} has never been launched yet. Checking installation directory last modification time.")
        }

        return fileSystem.metadataOrNull(channel.channel.installationDirectory)
            ?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) }
            ?.let { finishCheck(channel, usedOrInstalledAt = it) }
            ?: run {
                Logger.error("Unable to locate or collect metadata for neither executable nor installation directory of ${channel.channel.displayNameWithVersion(channel.tool)}. Can't decide on deleting the tool.")
                false
            }
    }

    private fun finishCheck(channel: ChannelState, usedOrInstalledAt: Instant): Boolean {
        // The comparison is strict, so a timestamp exactly at now minus 14 days is not removed.
        val cleanupTimestamp = clock.now() - clientCleanupPeriod
        return (usedOrInstalledAt < cleanupTimestamp).also { toBeRemoved ->
            if (toBeRemoved) {
                Logger.debug("Local counterpart ${channel.channel.displayNameWithVersion(channel.tool)} was modified ($usedOrInstalledAt) before deletion threshold ($cleanupTimestamp)")
            }
        }
    }
}
