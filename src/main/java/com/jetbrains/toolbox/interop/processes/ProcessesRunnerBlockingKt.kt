@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.interop.processes

import java.io.InputStream
import java.nio.ByteBuffer

private const val CR = '\r'.code.toByte()
private const val LF = '\n'.code.toByte()

/**
 * Read of the given stream into the given byte-buffer. It attempts the following:
 *  - method returns as soon as nothing could be read
 *  - method returns as soon as the buffer is full
 *  - method returns as soon as one of CR/LF characters are detected
 */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer) = readToEnd(buff)

/**
 * Needs an array-backed buffer. Stops when a chunk contains CR or LF, when buff is full, or when
 * read returns 0 or -1. End of stream is reported the same as no data.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var newBytesCount = 0
    while (true) {
        val array = buff.array()
        val offset = buff.arrayOffset() + buff.position()
        val sz = read(array, offset, buff.remaining())
        if (sz > 0) {
            newBytesCount += sz
            buff.position(buff.position() + sz)
            // Only the bytes just read are scanned.
            if (!array.asSequence().drop(offset).take(sz).any { it == CR || it == LF }) {
                // Yielding gives the writer a chance to finish the line before the next read.
                Thread.yield()
                if (buff.hasRemaining()) {
                    continue
                }
            }
        }
        return if (newBytesCount > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
    }
}
