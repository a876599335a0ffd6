/*
 * The worker turns a BackupVerifying state into VerificationSuccessful or VerificationFailed by
 * inspecting the backup directory through the injected file system. In the transition table,
 * success installs from the backup and failure falls back to a full download of the same build.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Before rolling back, checks that the backup of the earlier build is still there and not empty.
 */
class BackupVerificationStateWorker(
    private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.BackupVerifying> {

    override val state: KClass<ChannelState.BackupVerifying> = ChannelState.BackupVerifying::class

    override suspend fun handle(state: ChannelState.BackupVerifying): ChannelEvent {
        val backup = state.backupDirectory
        // The && short-circuits, so list runs only on an existing directory. A missing path has
        // null metadata and gives false.
        val usable = fileSystem.metadataOrNull(backup)?.isDirectory == true && fileSystem.list(backup).isNotEmpty()
        if (!usable) Logger.warn("Backup $backup of ${state.build.displayName} is missing or empty")
        return if (usable) ChannelEvent.VerificationSuccessful else ChannelEvent.VerificationFailed
    }
}
