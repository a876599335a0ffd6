/*
 * Wires the dispatcher with every handler bound as ProtocolHandler, including the internal-mode
 * handler.
 */
package com.jetbrains.toolbox.protocolhandler

import org.koin.dsl.bind
import org.koin.dsl.module

val protocolHandlerModule = module {
    single {
        JetBrainsProtocolHandler(getAll<ProtocolHandler>())
    }
    single {
        InternalModeProtocolHandler(get(), get(), get(), get(), get(), get())
    } bind ProtocolHandler::class
}
