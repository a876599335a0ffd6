/*
 * Applies the proxy settings to an OkHttp builder. The proxy comes from one of three sources: a
 * system selector found by ProxySearch, a PAC selector from the configured URL, or a fixed HTTP or
 * SOCKS proxy. Disabled leaves the builder untouched. Any failure is logged rather than thrown,
 * leaving the builder configured only as far as it got.
 */
package com.jetbrains.toolbox.network.util

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import okhttp3.OkHttpClient
import org.tinylog.kotlin.Logger
import java.net.InetSocketAddress
import java.net.Proxy

fun OkHttpClient.Builder.setupProxy(proxySettings: ProxySettings, proxyAuthenticator: ProxyAuthenticator): OkHttpClient.Builder = apply {
  if (proxySettings.type == ProxyType.Disabled) return@apply

  try {
    if (proxySettings.type == ProxyType.System || proxySettings.type == ProxyType.Automatic) {
      ((if (proxySettings.type == ProxyType.System) {
        // Search strategies are added in the order listed for each OS.
        ProxySearch().apply {
          when (OS.type) {
            OS.Type.Linux -> {
              addStrategy(ProxySearch.Strategy.GNOME)
              addStrategy(ProxySearch.Strategy.KDE)
              addStrategy(ProxySearch.Strategy.ENV_VAR)
              addStrategy(ProxySearch.Strategy.FIREFOX)
            }

            OS.Type.Windows -> {
              addStrategy(ProxySearch.Strategy.WIN)
              addStrategy(ProxySearch.Strategy.FIREFOX)
              addStrategy(ProxySearch.Strategy.JAVA)
            }

            OS.Type.Mac -> addStrategy(ProxySearch.Strategy.OS_DEFAULT)
          }
        }.getProxySelector()
      } else {
        // automatic
        ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
      }) ?: return@apply).let { selector -> proxySelector(selector) }
    } else {
      proxy(Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port)))
    }

    // The authenticator is set only once a proxy or selector is in place.
    proxyAuthenticator(proxyAuthenticator)
  } catch (t: Throwable) {
    Logger.error(t, "Failed to evaluate proxy")
  }
}

private fun ProxyType.toJavaType() = when (this) {
  ProxyType.Disabled -> Proxy.Type.DIRECT
  ProxyType.HTTP -> Proxy.Type.HTTP
  ProxyType.SOCKS -> Proxy.Type.SOCKS
  else -> error("Unsupported")
}
