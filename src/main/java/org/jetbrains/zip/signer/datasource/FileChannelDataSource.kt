/*
 * Exposes a byte window of a FileChannel as a DataSource, using a base offset and an optional
 * fixed size. When no size is given, the length is the channel's current size. slice creates
 * narrower windows on the same channel by adding offsets. copyTo and getByteBuffer check the
 * requested range against size(), then position the channel before each read. They therefore never
 * depend on where the channel's position was left.
 */
package org.jetbrains.zip.signer.datasource

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class FileChannelDataSource(
    private val channel: FileChannel,
    private val offset: Long = 0,
    private val size: Long? = null,
) : DataSource {
    /**
     * A null size is accepted and means the length follows the channel.
     */
    init {
        if (offset < 0) throw IndexOutOfBoundsException("offset: $offset")
        size?.let { if (it < 0) throw IndexOutOfBoundsException("size: $size") }
    }

    /**
     * With no fixed size, this is the whole channel's current size and changes as the file grows.
     */
    override fun size(): Long {
        return size ?: channel.size()
    }

    companion object {
        /**
         * Example: with sourceSize 100, offset 90 and size 20, endOffset is 110, which is over
         * 100, so the call throws. Offset 100 with size 0 passes as an empty range.
         */
        private fun checkChunkValid(offset: Long, size: Long, sourceSize: Long) {
            val endOffset = offset + size
            if (offset < 0) throw IndexOutOfBoundsException("offset: $offset")
            if (size < 0) throw IndexOutOfBoundsException("size: $size")
            if (offset > sourceSize) throw IndexOutOfBoundsException("offset ($offset) > source size ($sourceSize)")
            // Long addition wraps: offset Long.MAX_VALUE plus size 1 goes negative, so it ends up
            // below offset.
            if (endOffset < offset) throw IndexOutOfBoundsException("offset ($offset) + size ($size) overflow")
            if (endOffset > sourceSize) {
                throw IndexOutOfBoundsException("offset ($offset) + size ($size) > source size ($sourceSize)")
            }
        }
    }

    override fun slice(offset: Long, size: Long): FileChannelDataSource {
        val sourceSize = size()
        checkChunkValid(offset, size, sourceSize)
        // Offsets are relative to this window. With this.offset 10, slice(5, 20) reads channel
        // bytes 15 to 34.
        return if (offset == 0L && size == sourceSize) this else FileChannelDataSource(
            channel,
            this.offset + offset,
            size
        )
    }

    /**
     * Copies [size] bytes starting at [offset] of this [DataSource] into the [dest] byte buffer.
     * Throws [BufferOverflowException] if [dest] has fewer than [size] bytes remaining.
     */
    fun copyTo(offset: Long, size: Int, dest: ByteBuffer) {
        val sourceSize = size()
        checkChunkValid(offset, size.toLong(), sourceSize)
        if (size == 0) return
        if (size > dest.remaining()) throw BufferOverflowException()
        var offsetInFile = this.offset + offset
        var remaining = size
        val limit = dest.limit()
        try {
            // Capping the limit at position + size stops channel.read from writing more than size
            // bytes. The finally block restores the caller's limit even if a read throws.
            dest.limit(dest.position() + size)
            while (remaining > 0) {
                // Each read advances the channel's shared position, so the position is set
                // explicitly on every pass.
                channel.position(offsetInFile)
                val chunkSize = channel.read(dest)
                offsetInFile += chunkSize.toLong()
                remaining -= chunkSize
            }
        } finally {
            dest.limit(limit)
        }
    }

    override fun getByteBuffer(offset: Long, size: Int): ByteBuffer {
        if (size < 0) throw IndexOutOfBoundsException("size: $size")
        val result = ByteBuffer.allocate(size)
        copyTo(offset, size, result)
        // After the flip, position is 0 and limit is size, so the bytes just copied are ready to
        // read.
        result.flip()
        return result
    }
}
