package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

/**
 * Buffered decoder of the process outputs. Internally it is using CharsetDecoder for input bytes
 * packing characters with a long ByteBuffer and have a CharBuffer for the input characters.
 * It will pass the output to callback in line by line mode.
 * The finishing line which does not have any EOLN characters (CR or LF) will be just accumulated
 * in [outputBuff]. However if [outputBuff] is full it is be passed to callback.
 *
 *
 * ```
 * |->|-> input-byte-buffer                  |-> CharBuffer = outputBuff
 *     |<-|<- remaining after some decoding     |-> "line1"
 *                                               |-> "line2"
 *                                               |->|-> "final-line"
 *                                                   |<-|<- reset-position
 * ```
 */
class ProcessOutputDecoder(charset: Charset, private val outputBuff: CharBuffer, private val callback: (String) -> Unit) {
    private val decoder = charset.newDecoder().apply { // malformed/unampped characters will be substituted with '?'
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("?")
    }

    /**
     * A multibyte sequence cut off at the end of buff is left undecoded because endOfInput is
     * false. The compact in flipped keeps it at the start of buff for the next call.
     */
    fun decode(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, /*endOfInput=*/false)
        }
        outputBuff.flipped {
            // Everything up to and including the last CR or LF goes to the callback as one string.
            // The text after it stays in outputBuff.
            val lastIndex = it.lastIndexOfAny(charArrayOf('\r', '\n'))
            if (lastIndex >= 0) {
                callback(it.subSequence(0, lastIndex + 1).toString())
                // Moving past the emitted text lets compact drop it, so the line without a
                // terminator moves to the start.
                it.position(lastIndex + 1)
            }
        }
        // Bytes left in buff after decoding mean outputBuff had no room. Flushing frees space for
        // the next call. With capacity 300 this triggers once more than 100 positions are in use.
        if (buff.remaining() < buff.capacity() * 2 / 3) force()
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) force()
    }

    /**
     * Emits pending text even without a line ending. An empty buffer produces no callback.
     */
    fun force() {
        outputBuff.flipped {
            it.toString().let { str -> if (str.isNotEmpty()) callback(str) }
        }
        // flipped compacts back to write mode, so clear is what discards the emitted characters.
        outputBuff.clear()
    }

    fun end(buff: ByteBuffer) {
        buff.flipped {
            // With endOfInput true, trailing malformed bytes are replaced with '?' instead of
            // being kept.
            decoder.decode(it, outputBuff, /*endOfInput=*/true)
        }
        decoder.flush(outputBuff)
        force()
    }

    /**
     * Flips to read mode and compacts back to write mode in finally. Unconsumed data then sits at
     * the start even if action throws.
     */
    private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
        flip()
        return try {
            action(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
        flip()
        return try {
            action(this)
        } finally {
            compact()
        }
    }
}
