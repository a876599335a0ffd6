/*
 * Connects a piped input stream to a piped output stream, so bytes written to one are read from
 * the other.
 */
package com.jetbrains.toolbox.docker.io

import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.CoroutineScope

suspend fun createPipe(coroutineScope: CoroutineScope): Pair<InputStream, OutputStream> {
    val input = PipedInputStream()
    val output = PipedOutputStream(input)
    return input to output
}
