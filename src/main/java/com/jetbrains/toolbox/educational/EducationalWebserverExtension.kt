/*
 * Answers a GET to /educationalInfo with a JSON object holding the build number and the built-in
 * server's port, and returns null for every other request.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.webserver.WebserverExtension
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.tinylog.kotlin.Logger

class EducationalWebserverExtension(private val builtInServer: BuiltInServer) : WebserverExtension {

    @Serializable
    data class Info(val build: String, val progressPort: Int)

    override fun tryProcessSession(session: IHTTPSession): Response? {
        val method = session.method
        val uri = session.uri
        Logger.debug("tryProcessSession. method=$method, uri=$uri")

        /**
         * The match is exact on both method and path, so a POST or "/educationalInfo/" falls
         * through to null.
         */
        if ((method == Method.GET) && (uri == "/educationalInfo")) {
            // The port is read from builtInServer on each request, not cached.
            return createResponse(Info(Build.buildNumber.toString(), builtInServer.port))
        }

        return null
    }

    private fun createResponse(info: Info): Response {
        // Produces compact JSON with the property names as keys, e.g.
        // {"build":"…","progressPort":…}.
        val answer = Json.encodeToJsonElement(info).toString()
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer)
    }
}
