package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.webserver.WebserverExtension
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Test access, present only when ENABLE_TBE_TEST_ACCESS is true as a container takes this module:
 * the command executor behind the built-in web server, and the handler that notes arriving links.
 */
val tbeTestAccessModule get() = module {
    if (isTbeTestAccessEnabled()) {
        single { TestJetBrainsProtocolHandler() } bind ProtocolHandler::class
        single { RemoteDevCommandExecutor() }
        single { TbeTestCommandExecutor() }
        single { TbeTestAccessWebserverExtension(get()) } bind WebserverExtension::class
    }
}
