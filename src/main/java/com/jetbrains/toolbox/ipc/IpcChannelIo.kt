package com.jetbrains.toolbox.ipc

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/**
 * Writes the remaining bytes of [buf] to the non-blocking [channel], then shuts its output down:
 * one message per connection, so the peer reads until end of stream.
 */
internal suspend fun writeOnce(channel: SocketChannel, buf: ByteBuffer, log: (String) -> Unit) {
    log("writing ${buf.remaining()} bytes")
    while (buf.hasRemaining()) {
        if (channel.write(buf) == 0) delay(10.milliseconds)
    }
    channel.shutdownOutput()
    log("written")
}

/**
 * Reads from the non-blocking [channel] into [buf] until end of stream and decodes the bytes as
 * UTF-8. Throws [IpcTimeoutException] when the peer has not finished within [timeout].
 */
internal suspend fun readUntilEof(channel: SocketChannel, buf: ByteBuffer, timeout: Duration, log: (String) -> Unit): String {
    buf.clear()
    val started = TimeSource.Monotonic.markNow()
    while (true) {
        val read = channel.read(buf)
        if (read == -1) break
        if (read == 0) {
            if (!buf.hasRemaining()) error("message is longer than ${buf.capacity()} bytes")
            if (started.elapsedNow() > timeout) throw IpcTimeoutException("No complete message within $timeout")
            delay(10.milliseconds)
        }
    }
    buf.flip()
    log("read ${buf.remaining()} bytes")
    val bytes = ByteArray(buf.remaining())
    buf.get(bytes)
    return bytes.decodeToString()
}
