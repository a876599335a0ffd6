package com.jetbrains.toolbox.common.security

import java.security.MessageDigest
import java.util.Base64
import okio.FileSystem
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer

/** The SHA-256 digest of these bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** The SHA-256 digest of the UTF-8 bytes of [text], in Base64. */
fun sha256base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8).sha256())

/** The SHA-256 digest of the content of [file]. */
fun FileSystem.sha256(file: Path): ByteArray = hash(file, HashingSink.sha256(blackholeSink()))

/** The SHA-512 digest of the content of [file]. */
fun FileSystem.sha512(file: Path): ByteArray = hash(file, HashingSink.sha512(blackholeSink()))

private fun FileSystem.hash(file: Path, sink: HashingSink): ByteArray {
    source(file).buffer().use { it.readAll(sink) }
    return sink.hash.toByteArray()
}
