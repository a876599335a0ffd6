/*
 * Verifies a downloaded file before it is used. The file must exist as a regular file, and its
 * size must equal the build's download size. Every supported checksum listed for the build must
 * then match. Any failure after the existence check deletes the file, so a bad download is never
 * kept. `verifyChecksums` is a top-level function that only reads the file, and deletion stays
 * with the worker.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState

import kotlin.reflect.KClass

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

class VerificationStateWorker(
    private val fileSystem: FileSystem,
) : ChannelStateWorker<ChannelState.Verifying> {

    override val state: KClass<ChannelState.Verifying> = ChannelState.Verifying::class

    override suspend fun handle(state: ChannelState.Verifying): ChannelEvent {
        // doesn't make sense to further verify a directory
        val metadata = fileSystem.metadataOrNull(path = state.file)
        // A missing path or a directory fails without any deletion attempt.
        if (metadata == null || !metadata.isRegularFile) {
            Logger.error("File ${state.file} doesn't exist or is not a regular file")
            return ChannelEvent.VerificationFailed
        }

        val expectedSize = state.build.build.downloadSize
        val actualSize = metadata.size

        // An unknown size counts as a mismatch.
        if (actualSize == null || actualSize != expectedSize) {
            Logger.error("Verification failed due to file size mismatch: expected ${state.build.build.downloadSize} actual ${metadata.size}")
            removeFile(state.file)
            return ChannelEvent.VerificationFailed
        }

        return verifyChecksums(
            fileSystem = fileSystem,
            file = state.file,
            checksums = state.build.build.checksums
        ).also {
            if (it != ChannelEvent.VerificationSuccessful) {
                removeFile(state.file)
            }
        }
    }

    /**
     * Deletion errors are logged and swallowed, so the failure event is still returned.
     */
    private fun removeFile(file: Path) {
        try {
            fileSystem.delete(file)
        } catch (ex: Exception) {
            Logger.error(ex, "Failed to delete $file")
        }
    }

}

/**
 * Algorithms other than SHA-256 and SHA-512 are skipped, but every supported one must match and at
 * least one must be present. For example, [md5, matching sha-256] succeeds, [md5] alone fails, and
 * [matching sha-256, wrong sha-512] fails.
 */
fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    var hasSupportedHash = false
    for (checksum in checksums) {
        // Names are compared lowercased, so "SHA-256" is accepted.
        val alg = when (checksum.alg.lowercase()) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> {
                Logger.warn("Hash ${checksum.alg} is not supported")
                continue
            }
        }

        // Any error while hashing, such as a read failure, ends verification as failed.
        val actualChecksum = try {
            alg.computeDigest(fileSystem, file).toHex()
        } catch (ex: Exception) {
            Logger.error(ex, "Cannot compute checksum for $file")
            return ChannelEvent.VerificationFailed
        }

        // Hex digests are compared case-insensitively.
        if (checksum.value.equals(actualChecksum, ignoreCase = true)) {
            Logger.info("Correct checksum for $file (${checksum.value})")
            hasSupportedHash = true
        } else {
            Logger.error("Wrong checksum for $file expect ${checksum.value} got $actualChecksum")
            return ChannelEvent.VerificationFailed
        }
    }
    // An empty checksum list also ends here as a failure.
    if (!hasSupportedHash) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }
    return ChannelEvent.VerificationSuccessful
}
