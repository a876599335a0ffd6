/*
 * Registers the network layer's singletons with Koin, including certificate handling, two download
 * managers, a proxy authenticator and the built-in HTTP server. The two download managers take the
 * same dependencies except for their auth interceptors and dispatcher. The server address provider
 * looks up the server on each call.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.network.httpServer.BuiltInServerImpl
import com.jetbrains.toolbox.network.httpServer.ServerAddress
import com.jetbrains.toolbox.network.httpServer.websocket.WebSocketHandshakeHandler
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val networkModule = module {
  single { UserProvidedCustomHeaderContributor(get()) } bind CustomHeaderContributor::class

  single<UntrustedCertificateHandler> { UntrustedCertificateHandlerImpl() }

  // The qualifier tells this Path apart from other Path bindings; the certificate manager below
  // reads it back.
  single(named("cacerts")) { get<WellKnownPaths>().toolboxDataLocation / "cacerts" }

  single {
    CertificateManagerImpl(get(), get<Path>(named("cacerts")), get())
  } bind CertificateManager::class

  // This binding passes an empty interceptor list, whereas DownloadManager collects every
  // registered AuthInterceptor.
  single<BasicDownloadManager> {
    DownloadManagerImpl(
      get(),
      get(),
      get(),
      getAll<CustomHeaderContributor>(),
      null,
      emptyList<AuthInterceptor>(),
      get<WellKnownPaths>(),
      get(),
      get(),
      authTokenRequestsDispatcher,
      get<CoroutineScope>()
    )
  }

  single<DownloadManager> {
    DownloadManagerImpl(
      get(),
      get(),
      get(),
      getAll<CustomHeaderContributor>(),
      null,
      getAll<AuthInterceptor>(),
      get<WellKnownPaths>(),
      get(),
      get(),
      dispatcher,
      get<CoroutineScope>()
    )
  }

  single {
    ProxyAuthenticator(get()) {
      // The callback posts the credentials request to UI state in a new coroutine rather than
      // waiting for it.
      get<CoroutineScope>().launch {
        get<UIGlobalState>().processEvent(UIEvent.ProxyCredentialsRequired(it))
      }
    }
  }

  single<BuiltInServer> {
    val websocketClients: List<WebsocketClientFactory> = getAll()
    // Each registered websocket client factory gets its own handshake handler.
    val handshakeHandlers = websocketClients.map { WebSocketHandshakeHandler(it) }
    BuiltInServerImpl.start(handshakeHandlers)
  }

  single<() -> ServerAddress> {
    {
      val server = get<BuiltInServer>()
      ServerAddress(server.address.hostAddress, server.port)
    }
  }
}
