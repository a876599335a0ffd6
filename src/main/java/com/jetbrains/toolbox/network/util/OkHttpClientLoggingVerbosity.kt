/*
 * Unless verbosity is None, adds an application logger, which sees each call once, and a network
 * logger, which sees each request actually sent, redirects included.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.network.HttpLogger
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.setupLoggingVerbosity(httpLoggingVerbosity: HttpLoggingVerbosity) = this.apply {
  if (httpLoggingVerbosity != HttpLoggingVerbosity.None) {
    addInterceptor(HttpLogger.app(httpLoggingVerbosity))
    addNetworkInterceptor(HttpLogger.network(httpLoggingVerbosity))
  }
}
