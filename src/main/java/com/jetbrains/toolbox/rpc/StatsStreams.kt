/*
 * Wraps a stream so that every byte read or written is added to a shared TransportStatistics state
 * flow. Each count is applied with an atomic update that copies the statistics with bytesReceived
 * or bytesSent increased.
 */
package com.jetbrains.toolbox.rpc

import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Counts the bytes read into [stats].
 */
class StatsInputStream(input: InputStream, private val stats: MutableStateFlow<TransportStatistics>) : FilterInputStream(input) {
    /**
     * A result of -1 marks end of stream and adds nothing; any byte read counts as 1.
     */
    override fun read(): Int = super.read().also { if (it >= 0) count(1) }

    /**
     * Only a positive count is added; -1 at end of stream and a read of 0 bytes add nothing.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count(it) }

    private fun count(n: Int) = stats.update { it.copy(bytesReceived = it.bytesReceived + n) }
}

/**
 * Counts the bytes written into [stats].
 */
class StatsOutputStream(output: OutputStream, private val stats: MutableStateFlow<TransportStatistics>) : FilterOutputStream(output) {
    override fun write(b: Int) {
        out.write(b)
        // Counted after the write returns, so a write that throws is not counted.
        count(1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // Writes to out directly rather than through super. FilterOutputStream's own array write
        // would call write(Int) per byte, and each byte would then be counted again on top of
        // count(len).
        out.write(b, off, len)
        count(len)
    }

    private fun count(n: Int) = stats.update { it.copy(bytesSent = it.bytesSent + n) }
}
