/*
 * Koin module that registers the Fleet components as singletons. Both the counterpart manager and
 * FleetManager read the available-tools state flow from AvailableToolProvider. The protocol
 * handler receives the counterpart manager by its qualifier.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val fleetModule: Module = module {
    // Registered under a qualifier, so consumers must ask for this same name to get it; an
    // unqualified get() does not resolve to this definition.
    single<ToolCounterpartManager>(qualifier = named("fleetToolManager")) {
        FleetToolCounterpartManager(
            toolManager = get(),
            availableTools = get<AvailableToolProvider>().state
        )
    }

    single {
        FleetManager(
            toolManager = get(),
            availableTools = get<AvailableToolProvider>().state
        )
    }

    // The bind also makes this singleton resolvable as ProtocolHandler.
    single {
        FleetProtocolHandler(
            toolLauncher = get(),
            toolCounterpartManager = get(named("fleetToolManager")),
            fleetManager = get(),
            fleetStatusManager = get(),
            notifications = get(),
            windowManager = get(),
            urlHandler = get(),
            get(),
        )
    } bind ProtocolHandler::class
}
