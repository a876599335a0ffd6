package com.jetbrains.toolbox.agent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * [ListenOn] describes supported listening options for agent.
 */
@Serializable
sealed class ListenOn {

    /**
     * Text for display only. Subclasses are told apart in serialized form by their SerialName
     * values uds, tcp and udp, so renaming one breaks reading data written earlier.
     */
    abstract val presentableAddress: String

    /**
     * Gives agent an ability to listen on a Unix Domain Socket [path].
     *
     * Example:
     * ```
     * ListenOn.Uds("/var/run/agent.sock")
     * ```
     */
    @Serializable
    @SerialName("uds")
    data class Uds(private val path: String) : ListenOn() {
        override val presentableAddress: String
            get() = "uds://$path"
    }

    /**
     * Gives agent an ability to listen on local [address] and [port].
     *
     * Example:
     * ```
     * ListenOn.Tcp("127.0.0.1",6379)
     * ListenOn.Tcp("0.0.0.0",6379)
     * ```
     */
    @Serializable
    @SerialName("tcp")
    data class Tcp(val address: String, val port: Int) : ListenOn() {
        override val presentableAddress: String
            get() = "tcp://$address:$port"
    }

    /**
     * Gives agent an ability to listen on local [address] and [port].
     *
     * Example:
     * ```
     * ListenOn.Udp("127.0.0.1",6379)
     * ```
     */
    @Serializable
    @SerialName("udp")
    data class Udp(private val address: String, private val port: Int) : ListenOn() {
        override val presentableAddress: String
            get() = "udp://$address:$port"
    }
}
