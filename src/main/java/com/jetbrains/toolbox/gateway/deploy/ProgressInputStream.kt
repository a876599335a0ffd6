/*
 * Wraps an input stream, counts every byte read or skipped and calls the listener with the running
 * total whenever that total enters a new multiple of notifyEachNBytes.
 */
package com.jetbrains.toolbox.gateway.deploy

import java.io.FilterInputStream
import java.io.InputStream

class ProgressInputStream(
  inputStream: InputStream,
  private val notifyEachNBytes: Long,
  private val listener: Listener,
) : FilterInputStream(inputStream) {

  fun interface Listener {
    fun onProgress(bytes: Long)
  }

  var total = 0L
  var notifiedAt = 0L

  override fun read(): Int {
    val result = super.read()
    if (result != -1) {
      increaseAndNotify(1)
    }
    return result
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val result = super.read(b, off, len)
    if (result != -1) {
      increaseAndNotify(result.toLong())
    }
    return result
  }

  override fun skip(n: Long): Long {
    val result = super.skip(n)
    increaseAndNotify(result)
    return result
  }

  private fun increaseAndNotify(read: Long) {
    total += read
    // With notifyEachNBytes 100, reads of 60 then 60 give buckets 0 then 1, so only the second
    // read notifies, with total 120; the step must be positive.
    val x = total / notifyEachNBytes
    if (x != notifiedAt) {
      notifiedAt = x
      listener.onProgress(total)
    }
  }
}
