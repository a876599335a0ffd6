/*
 * Adapts an okio FileHandle into a NIO SeekableByteChannel that reads through one buffered source,
 * whose position is queried and moved through the handle.
 */
package com.jetbrains.toolbox.common.io

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

import okio.FileHandle
import okio.buffer

fun FileHandle.toSeekableByteChannel(): SeekableByteChannel {
  return object : SeekableByteChannel {
    private val source = source().buffer()
    private var closed = false

    override fun close() {
      closed = true
      source.close()
      // Closing the channel also closes the underlying handle.
      this@toSeekableByteChannel.close()
    }

    override fun isOpen() = !closed

    override fun read(dst: ByteBuffer): Int {
      return source.read(dst)
    }

    override fun write(src: ByteBuffer): Int {
      // TODO : implement
      throw NotImplementedError()
    }

    override fun position(): Long {
      // The position is taken from the buffered source, so bytes buffered but not yet read are not
      // counted as consumed.
      return position(source)
    }

    override fun position(newPosition: Long): SeekableByteChannel {
      reposition(source, newPosition)
      return this
    }

    override fun size(): Long {
      return this@toSeekableByteChannel.size()
    }

    override fun truncate(size: Long): SeekableByteChannel {
      resize(size)
      return this
    }

  }
}
