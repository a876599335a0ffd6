package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.tbe.test.access.api.getEmbeddedServerPort
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The built-in web server, started with the app on the port that EMBEDDED_WEBSERVER_PORT names
 * (52829 by default), with every registered [WebserverExtension].
 */
val webserverModule = module {
    single(createdAtStart = true) { Webserver(getEmbeddedServerPort(), getAll()).startOrLog() } onClose { it?.stop() }
}
