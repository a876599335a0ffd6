/*
 * Holds an address string and a port privately, without exposing either.
 */
package com.jetbrains.toolbox.network.httpServer

class ServerAddress(
    private val address: String,
    private val port: Int
) {
}
