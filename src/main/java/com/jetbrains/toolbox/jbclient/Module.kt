package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManagerImpl
import com.jetbrains.toolbox.jbclient.clientLink.websocket.ClientLinkWebsocketClientFactory
import com.jetbrains.toolbox.jbclient.enterprise.EnterpriseCodeWithMeSessionProvider
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The client that joins sessions of IDEs: finding and installing its builds, launching it, its
 * links, its logs and its data.
 */
val jbClientModule = module {
    single<ClientBuildInfoProvider> { ClientBuildInfoProviderImpl(get(), get(), get(), get()) }
    // The IDE counterparts: which client build belongs to which IDE build.
    single<ToolCounterpartManager>(named("ideaToolManager")) { IntelliJToolCounterpartManager(get(), get()) }
    single<JBClientManager> { JBClientManagerImpl(get(), get(), get(named("ideaToolManager")), get()) }
    single { EnterpriseCodeWithMeSessionProvider(get(), get(), get(), get(), get()) }
    single { JBClientProtocolHandler(get(), get(), get(), get(), get(), get(), get(), get<I18nManager>().state, get()) } binds arrayOf(ProtocolHandler::class, CodeWithMeJoinService::class)
    single { JBClientDataUninstallHandler(get()) } bind ToolUninstallHandler::class
    // The clients' connections to the app: one handle per launched client, reached over the web
    // server's client-link socket.
    single<JBClientConnectionHandleManager> { JBClientConnectionHandleManagerImpl(get(), get(), get(), logsDirectory, get(), get()) }
    single { ClientLinkWebsocketClientFactory(get()) } bind WebsocketClientFactory::class
    single<ToolSpecificLogCollector>(named("jbclientLogCollector")) { JBClientLogCollector(get(), get(), get(), get()) }
}
