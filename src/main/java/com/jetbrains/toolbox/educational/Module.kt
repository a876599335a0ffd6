/*
 * Registers the educational feature's services as Koin singletons, each built lazily from
 * dependencies that get() resolves by type. Several are also bound to shared interfaces
 * (ProtocolHandler, WebsocketClientFactory, WebserverExtension), so code asking for those types
 * can reach them. The tool manager and plugin loader both read the state of the same
 * AvailableToolProvider.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.educational.progress.EducationalProgressManager
import com.jetbrains.toolbox.educational.progress.EducationalWebsocketProgressClientFactory
import com.jetbrains.toolbox.educational.remdev.SpacelessUrlHandler
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.WebserverExtension
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val educationalModule = module {
    single {
        EducationalJBALoginManager(get(), get())
    }
    // Each get() argument is resolved from the matching EducationalProtocolHandler constructor
    // parameter type, so the number of get() calls must match that constructor's parameter count.
    single {
        EducationalProtocolHandler(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    } bind ProtocolHandler::class
    single {
        EducationalToolManager(get(), get<AvailableToolProvider>().state, get())
    }
    single {
        EducationalToolReconfiguratorFactory(get(), get(), get())
    }
    single {
        JetBrainsAcademyPluginInstaller(get(), get(), get(), get(), get(), get())
    }
    single {
        MarketplacePluginLoader(get(), get<AvailableToolProvider>().state, get())
    }
    single {
        EducationalProgressManager()
    }
    single { EducationalWebsocketProgressClientFactory(get()) } bind WebsocketClientFactory::class
    single { EducationalWebserverExtension(get()) } bind WebserverExtension::class
    // This second ProtocolHandler binding sits beside the one above, and the named qualifier
    // selects one specific ToolCounterpartManager definition rather than resolving by type alone.
    single {
        SpacelessUrlHandler(
            get(),
            get<WindowManager>(),
            get<JetBrainsAccountProvider>(),
            get<UrlHandler>(),
            get<CoroutineScope>(),
            get(),
            get<ToolCounterpartManager>(qualifier = named("ideaToolManager")),
            get(),
        )
    } bind ProtocolHandler::class

}
