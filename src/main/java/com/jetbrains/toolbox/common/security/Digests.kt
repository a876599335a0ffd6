/*
 * Offers SHA-256 and SHA-512 digests as delegated properties and feeds a file's bytes into a
 * digest in 64 KB chunks.
 */
package com.jetbrains.toolbox.common.security

import java.security.MessageDigest
import okio.FileSystem
import okio.Path
import okio.buffer

val SHA256: MessageDigest by CloningMessageDigest("SHA-256")
val SHA512: MessageDigest by CloningMessageDigest("SHA-512")

/**
 * Digest of the file's content, read in chunks.
 */
fun MessageDigest.computeDigest(fileSystem: FileSystem, file: Path): ByteArray {
  fileSystem.source(file).buffer().use { source ->
    val buffer = ByteArray(64 * 1024)
    while (true) {
      // A read of -1 marks the end of the stream; only the bytes actually read go to update.
      val read = source.read(buffer)
      if (read < 0) break
      update(buffer, 0, read)
    }
  }
  // Calling digest also resets this MessageDigest.
  return digest()
}
