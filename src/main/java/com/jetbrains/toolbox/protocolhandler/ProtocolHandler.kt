/*
 * Contract for one URL action: canHandle tests a URI, then handle performs it.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI

interface ProtocolHandler {

    fun canHandle(uri: URI): Boolean

    suspend fun handle(uri: URI)
}
