/*
 * Carries kRPC messages over a socket channel as length-prefixed frames, with one coroutine
 * writing and one reading. send queues messages for the writer loop, and the reader loop decodes
 * frames from the socket and queues them for receive. Each frame is a five-byte little-endian
 * header (a four-byte payload length, then a flag byte that is nonzero for UTF-8 text) followed by
 * the payload. start must be called before traffic flows.
 */
package com.jetbrains.toolbox.frontend

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage

private const val INITIAL_DATA_BUFFER_SIZE = 64 * 1024

class SocketKrpcTransport(
    private val scope: CoroutineScope,
    val socket: SocketChannel,
    private val debugName: String,
) : KrpcTransport {
    /**
     * Both queues hold up to 64 messages. When full, send suspends its callers and the reader
     * stops pulling bytes from the socket until receive drains one.
     */
    private val sendChannel: Channel<KrpcTransportMessage> = Channel(capacity = 64)
    private val receiveChannel: Channel<KrpcTransportMessage> = Channel(capacity = 64)

    private val _isAlive = MutableStateFlow(true)

    /**
     * Starts true and becomes false once either loop ends, normally or not; nothing sets it back
     * to true.
     */
    val isAlive: StateFlow<Boolean> = _isAlive

    /**
     * Launches the writer and reader in the given scope, so cancelling that scope interrupts their
     * blocking I/O and ends both.
     */
    fun start() {
        scope.launch(CoroutineName("UdsKrpcTransport $debugName send")) {
            try {
                try {
                    sendLoop()
                } catch (e: Throwable) {
                    // These three mean the connection has ended: a frame cut short at end of
                    // stream, cancellation during blocking I/O, or a closed socket. The socket is
                    // closed and the loop ends quietly. Anything else propagates.
                    if (e is BufferUnderflowException || e is ClosedByInterruptException || e is ClosedChannelException) {
                        // Closing the socket here makes blocking I/O in the other loop fail with a
                        // ClosedChannelException subtype, so that loop ends the same way.
                        socket.close()
                    } else {
                        throw e
                    }
                }
            } finally {
                _isAlive.value = false
            }
        }
        scope.launch(CoroutineName("UdsKrpcTransport $debugName receive")) {
            try {
                try {
                    receiveLoop()
                } catch (e: Throwable) {
                    if (e is BufferUnderflowException || e is ClosedByInterruptException || e is ClosedChannelException) {
                        socket.close()
                    } else {
                        throw e
                    }
                }
            } finally {
                _isAlive.value = false
            }
        }
    }

    private suspend fun receiveLoop() {
        // Holds exactly one header, the four length bytes and then the flag byte, read
        // little-endian to match sendLoop.
        val commonBuffer = ByteBuffer.allocate(Int.SIZE_BYTES + Byte.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        while (true) {
            commonBuffer.clear()
            runInterruptible(Dispatchers.IO) { socket.readFully(commonBuffer) }
            commonBuffer.flip()
            val length = commonBuffer.getInt()
            val isString = commonBuffer.get() != 0.toByte()
            // error throws IllegalStateException, which is not among the cases handled in start,
            // so it escapes the receive coroutine.
            if (length < 0) error("Invalid message length $length on $debugName")
            // Grow the buffer as data arrives so memory follows the bytes actually received.
            var dataBuffer = ByteBuffer.allocate(minOf(length, INITIAL_DATA_BUFFER_SIZE))
            while (true) {
                val buffer = dataBuffer
                runInterruptible(Dispatchers.IO) { socket.readFully(buffer) }
                // A short read at end of stream throws in readFully, so the buffer is full here; one
                // whose capacity is length holds the complete payload. A zero length stops here at once.
                if (buffer.capacity() == length) break
                buffer.flip()
                // Capacity doubles, capped at length, and the bytes read so far are copied in. For
                // length 200000 the capacities go 65536, 131072, then 200000, and the loop breaks.
                // Multiplying by 2L keeps a large capacity from overflowing Int before minOf caps
                // it.
                dataBuffer = ByteBuffer.allocate(minOf(length.toLong(), buffer.capacity() * 2L).toInt()).put(buffer)
            }
            dataBuffer.flip()

            val bytes = dataBuffer.array()
            // array() returns the whole backing array, whose size is the final capacity and so
            // equals length.
            assert(bytes.size == length)

            val message: KrpcTransportMessage = if (isString) {
                KrpcTransportMessage.StringMessage(String(bytes, Charsets.UTF_8))
            } else {
                KrpcTransportMessage.BinaryMessage(bytes)
            }
            receiveChannel.send(message)
        }
    }

    private suspend fun sendLoop() {
        val commonBuffer = ByteBuffer.allocate(Int.SIZE_BYTES + Byte.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        for (msg in sendChannel) {
            val (data, isString) = when (msg) {
                is KrpcTransportMessage.BinaryMessage -> Pair(msg.value, false)
                is KrpcTransportMessage.StringMessage -> Pair(msg.value.toByteArray(Charsets.UTF_8), true)
            }
            commonBuffer.clear()
            commonBuffer.putInt(data.size)
            commonBuffer.put(if (isString) 1.toByte() else 0.toByte())
            commonBuffer.flip()
            // Header and payload go out in one blocking block. Only this loop writes, so frames
            // from different messages cannot interleave.
            runInterruptible(Dispatchers.IO) {
                socket.writeFully(commonBuffer)
                socket.writeFully(ByteBuffer.wrap(data))
            }
        }
    }

    private fun SocketChannel.writeFully(data: ByteBuffer) {
        write(data)
        assert(!data.hasRemaining()) { "Partial write on $debugName" }
    }

    private fun SocketChannel.readFully(data: ByteBuffer) {
        // A single read may return fewer bytes than requested; stop at end of stream.
        while (data.hasRemaining()) {
            if (read(data) < 0) break
        }
        if (data.hasRemaining()) throw BufferUnderflowException()
    }

    override suspend fun receive(): KrpcTransportMessage {
        return receiveChannel.receive()
    }

    override suspend fun send(message: KrpcTransportMessage) {
        sendChannel.send(message)
    }

    /**
     * Uses the scope's context, so the transport shares the lifetime of the scope its loops run
     * in.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
