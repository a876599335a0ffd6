package com.jetbrains.toolbox.gateway

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/**
 * Reads the stream on the IO dispatcher and sends each line to the returned channel,
 * which is closed once the stream ends or fails.
 */
fun CoroutineScope.readStreamByLine(inputStream: InputStream): ReceiveChannel<String> {
    val channel = Channel<String>()

    launch(Dispatchers.IO) {
        try {
            inputStream.bufferedReader().use { reader
                ->
                reader.lineSequence().forEach {
                    // The rendezvous channel suspends until a receiver takes each line.
                    channel.send(it)
                }
            }
        } finally {
            // Closing without a cause ends receivers' iteration normally, even after a failure or
            // cancellation.
            channel.close()
        }
    }

    return channel

}

fun CoroutineScope.readStreamByLine(stream: Flow<String>): ReceiveChannel<String> {
    val channel = Channel<String>()
    launch(Dispatchers.IO) {
        try {
            stream.collect { channel.send(it) }
        } finally {
            channel.close()
        }
    }

    return channel
}

/**
 * The InputStream classes read chars byte by byte and ignore utf-8 encoding.
 * We need to know how many utf-8 bytes to read from InputStream
 *
 * Number     First Byte  Second Byte Third Byte Fourth Byte
 * of Bytes       (hex)      (hex)       (hex)       (hex)
 * 1            00-7F
 * 2            C2-DF      80-BF
 * 3            E0         A0-BF       80-BF
 * E1-EC      80-BF       80-BF
 * ED         80-9F       80-BF
 * EE-EF      80-BF       80-BF
 * 4            F0         90-BF       80-BF       80-BF
 * F1-F3      80-BF       80-BF       80-BF
 * F4         80-8F       80-BF       80-BF
 */
fun numberOfUtf8Bytes(firstByte: Int): Int {
    // Bytes matching no pattern, such as 80-BF, count as one byte. Example: 0xE2 and 0xF0 gives
    // 0xE0, so 3 bytes.
    return when {
        firstByte and 0x80 == 0 -> 1
        firstByte and 0xE0 == 0xC0 -> 2
        firstByte and 0xF0 == 0xE0 -> 3
        firstByte and 0xF8 == 0xF0 -> 4
        else -> 1
    }
}

/**
 * Reads the stream line by line, decoding UTF-8 byte sequences; every read is interruptible.
 * Bytes that can't be decoded are appended as single chars.
 */
suspend inline fun InputStream.forEachLine(block: (line: String) -> Unit) {
    val current = StringBuilder()
    val newLineInt = '\n'.code

    outer@ while (true) {
        // runInterruptible lets cancellation interrupt the blocking read.
        val firstByte = runInterruptible { read() }
        when {
            firstByte < 0 -> break@outer
            firstByte == newLineInt -> {
                // Drops a CR before LF, so CRLF lines arrive without it.
                block(current.toString().trimEnd('\r'))
                current.clear()
            }
            else -> {
                val numBytes = numberOfUtf8Bytes(firstByte)
                val bytes = ByteArray(numBytes)
                bytes[0] = firstByte.toByte()

                for (i in 1 until numBytes) {
                    val tempByte = runInterruptible { read() }
                    when {
                        tempByte < 0 -> {
                            // The stream ended inside a sequence, so the bytes read so far are
                            // kept as single chars and flushed as the last line below.
                            for (n in 0 until i) {
                                current.append(Char(bytes[n].toUByte().toInt()))
                            }
                            break@outer
                        }
                        else -> {
                            bytes[i] = tempByte.toByte()
                        }
                    }
                }

                try {
                    // The decoder from newDecoder() reports malformed input, so a bad sequence
                    // throws CharacterCodingException instead of becoming a replacement char.
                    val utf8Decoder = Charset.forName("UTF-8").newDecoder()
                    val buffer = utf8Decoder.decode(ByteBuffer.wrap(bytes))
                    current.append(buffer)
                } catch (e: CharacterCodingException) {
                    bytes.forEach { current.append(Char(it.toUByte().toInt())) }
                }
            }
        }
    }

    // A final line without a trailing LF is emitted here; an empty stream emits nothing.
    if (current.isNotEmpty()) {
        block(current.toString())
        current.clear()
    }
}
