/*
 * Checks each downloaded patch file against the size and checksums its patch declares, and turns
 * the outcome into a channel event. handle walks the patch list in order and stops at the first
 * problem. On a size or checksum failure, every listed file is deleted, not only the failing one.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolPatch
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * File size check and checksum verification for downloaded patches.
 */
class PatchVerificationStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<ChannelState.PatchVerifying> {

    /**
     * Reports PatchVerifying as the state type this worker accepts.
     */
    override val state: KClass<ChannelState.PatchVerifying>
        get() = ChannelState.PatchVerifying::class

    override suspend fun handle(state: ChannelState.PatchVerifying): ChannelEvent {
        for ((patch, file) in state.patches) {
            // Check file size
            val meta = fileSystem.metadataOrNull(file)
            if (meta == null || !meta.isRegularFile) {
                Logger.error("File ${state}.file doesn't exist or is not a regular file")
                return ChannelEvent.VerificationFailed
            }
            // A size mismatch is cheap to detect, so it is checked before the checksums are
            // computed.
            if (meta.size != patch.downloadSize) {
                Logger.error("Verification failed due to file size mismatch: expected ${patch.downloadSize} " +
                        "actual ${meta.size}")

                removeFiles(state.patches)
                return ChannelEvent.VerificationFailed
            }

            // Check checksums
            val verifyResult = verifyChecksums(fileSystem, file, patch.checksums)
            // Any non-success event from the checksum check is returned unchanged, after all files
            // are removed.
            if (verifyResult != ChannelEvent.VerificationSuccessful) {
                removeFiles(state.patches)
                return verifyResult
            }
        }

        return ChannelEvent.VerificationSuccessful
    }

    /**
     * Delete all given files.
     */
    private fun removeFiles(patches: List<Pair<ToolPatch, Path>>) {
        for ((_, file) in patches) {
            // Each deletion is tried on its own, so one failing delete is logged and does not stop
            // the rest.
            try {
                fileSystem.delete(file)
            } catch (e: Exception) {
                Logger.error(e, "Failed to delete $file")
            }
        }
    }
}
