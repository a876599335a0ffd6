package com.jetbrains.toolbox.network.httpServer

import java.net.InetAddress

/**
 * Address and port reported here are the ones actually bound.
 */
interface BuiltInServer {
    /**
     * The address this server is listening on. This server only listens on the localhost, so this should always be a
     * loopback address.
     */
    val address: InetAddress

    /**
     * The port this server is listening on
     */
    val port: Int
}
