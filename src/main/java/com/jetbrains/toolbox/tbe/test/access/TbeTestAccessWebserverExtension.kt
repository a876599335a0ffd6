/*
 * Runs test-access commands for the built-in server. A matching POST is decoded into one command,
 * which runs to completion and is answered as JSON. Any other request gets null and is not handled
 * here.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import kotlinx.coroutines.runBlocking

/**
 * Test access over the built-in web server: a POST to `/tbe-test-access` carries one command as
 * JSON (`{"type":"Healthcheck"}`) and gets its result as JSON.
 */
class TbeTestAccessWebserverExtension(private val executor: TbeTestCommandExecutor) : WebserverExtension {
    override fun tryProcessSession(session: IHTTPSession): Response? {
        if (session.method != Method.POST || session.uri != PATH) return null
        // A missing or non-numeric content-length gives 0, which means an empty body and so a
        // BAD_REQUEST from the decoder.
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        val body = session.inputStream.readNBytes(length).toString(Charsets.UTF_8)
        val command = try {
            jsonx.decodeFromString(TbeAccessCommand.serializer(), body)
        } catch (e: Exception) {
            // Only decoding errors become 400. An exception from the executor is not caught here.
            return json(Response.Status.BAD_REQUEST, TbeAccessCommandResult.Failed("Malformed command: ${e.message}"))
        }
        // runBlocking holds the server's request thread until the command finishes.
        return json(Response.Status.OK, runBlocking { executor.execute(command) })
    }

    private fun json(status: Response.Status, result: TbeAccessCommandResult): Response =
        newFixedLengthResponse(status, "application/json", jsonx.encodeToString(TbeAccessCommandResult.serializer(), result))

    companion object {
        const val PATH = "/tbe-test-access"
    }
}
