package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.SettingsManager
import java.net.InetSocketAddress
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class ProxyAuthenticator(
  private val settings: SettingsManager,
  private val credentialsPrompt: (proxyServer: String) -> Unit,
) : Authenticator {

  override fun authenticate(route: Route?, response: Response): Request? {
    // OkHttp sends a synthetic 407 with the "OkHttp-Preemptive" scheme before tunnelling through a
    // proxy.
    val isPreemptive = response.challenges().any { challenge ->
      challenge.scheme.equals("OkHttp-Preemptive", true)
    }

    // Try adding the basic authentication header when the challenge is preemptive, or when a plain
    // request (no tunnel, no preemptive challenge) went out without the stored credentials
    if (isPreemptive || response.request.header("Proxy-Authorization") == null && settings.settings.value.proxy.auth.username.isNotEmpty()) {
      return addProxyAuthorizationHeader(response.request)
    }

    // If authentication is required, it must come from user input, so inform the user
    val proxy = route?.proxy?.address() as? InetSocketAddress
    val host = proxy?.hostName
    val port = proxy?.port
    // Prints "null:null" when the route or its address is missing.
    credentialsPrompt("$host:$port")

    // Returning null gives up, and the 407 reaches the caller.
    return null
  }

  private fun addProxyAuthorizationHeader(request: Request): Request {
    val proxyUsername = settings.settings.value.proxy.auth.username
    // With no username, the request proceeds without credentials.
    if (proxyUsername.isEmpty()) {
      return request
    }

    val credential = Credentials.basic(proxyUsername, settings.proxyPassword.orEmpty())
    return request.newBuilder().header("Proxy-Authorization", credential).build()
  }
}
