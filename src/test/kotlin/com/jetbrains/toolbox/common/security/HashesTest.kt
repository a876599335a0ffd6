/*
 * Checks the SHA-256 of a byte array, rendered as hex and as base64 text, and the SHA-256 and
 * SHA-512 of a file read through okio. All inputs are "abc", and the results are compared with
 * fixed expected strings.
 */
package com.jetbrains.toolbox.common.security

import com.jetbrains.toolbox.common.extensions.toHex
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.io.path.createTempFile
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class HashesTest {
    @Test
    fun `digests of bytes and of files match the published test vectors`() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "abc".toByteArray().sha256().toHex())
        // sha256base64 takes the String directly rather than its bytes.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", sha256base64("abc"))

        val fileSystem = FileSystem.SYSTEM
        // The file holds the same text, so its SHA-256 must equal the in-memory digest above.
        val nioFile = createTempFile().apply { writeText("abc") }
        val file = nioFile.toOkioPath()
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", fileSystem.sha256(file).toHex())
        assertEquals(
            "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
            fileSystem.sha512(file).toHex(),
        )
        nioFile.deleteIfExists()
    }
}
