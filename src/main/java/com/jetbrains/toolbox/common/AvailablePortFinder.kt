package com.jetbrains.toolbox.common

import java.net.InetAddress
import java.net.ServerSocket

/**
 * Finds free TCP ports and keeps each one it hands out reserved within this process until it is
 * released, so that two callers never get the same port.
 */
object AvailablePortFinder {
    private val reserved = mutableSetOf<Int>()

    class Port internal constructor(val port: Int) {
        fun release() {
            synchronized(reserved) { reserved.remove(port) }
        }
    }

    /** The first port from [from] to [to] that is free on [address], or null if none is. */
    fun getNextAvailable(address: InetAddress, from: Int, to: Int): Port? = synchronized(reserved) {
        (from..to).firstOrNull { it !in reserved && isFree(address, it) }?.let {
            reserved += it
            Port(it)
        }
    }

    private fun isFree(address: InetAddress, port: Int): Boolean =
        runCatching { ServerSocket(port, 1, address).close() }.isSuccess
}
