package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Under test access, notes every link of the app's URL scheme that arrives, and leaves its
 * handling to the other handlers.
 */
class TestJetBrainsProtocolHandler : ProtocolHandler {
    private val arrivedLinks = CopyOnWriteArrayList<URI>()

    override fun canHandle(uri: URI): Boolean {
        arrivedLinks += uri
        return false
    }

    override suspend fun handle(uri: URI) = Unit

    fun getArrivedLinks(): List<URI> = arrivedLinks.toList()
}
