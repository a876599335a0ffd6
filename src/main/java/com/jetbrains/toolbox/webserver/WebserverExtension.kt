package com.jetbrains.toolbox.webserver

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * A handler of the built-in web server: answers the requests it knows, and null for the others.
 */
interface WebserverExtension {
    fun tryProcessSession(session: IHTTPSession): Response?
}
