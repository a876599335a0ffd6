/*
 * Builds OkHttp requests carrying the build's User-Agent plus caller headers, and turns either an
 * HTTP response or an IOException into a DownloadResult. Status codes map to Downloaded,
 * NotModified, Failed or NotConnected, while an IOException always becomes NotConnected. A single
 * connection pool value and an interceptor that appends contributor headers to each outgoing
 * request serve client setup.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * Keeps at most 2 idle connections, each evicted after 60 seconds without use.
 */
internal val connectionPool: ConnectionPool = ConnectionPool(maxIdleConnections = 2, keepAliveDuration = 60, timeUnit = TimeUnit.SECONDS)

internal fun createNewRequest(url: String, headers: Map<String, String>, noCache: Boolean = false): Request.Builder {
  return Request.Builder()
    .url(url)
    .header("User-Agent", Build.userAgent)
    .apply {
      // FORCE_NETWORK skips any cached copy, so the request always goes to the server.
      if (noCache) {
        cacheControl(CacheControl.FORCE_NETWORK)
      }
      // addHeader appends, so a name already set, such as User-Agent, ends up with two values
      // instead of being replaced.
      headers.forEach { addHeader(it.key, it.value) }
    }
}

internal fun Response.toDownloadResult(size: Long? = null) : DownloadResult {
  // networkResponse is null when the answer came only from cache, and then the cached response's
  // own code is used.
  val responseCode: Int = if (networkResponse != null) {
    // Prefer the status code of the network response when there is one.
    networkResponse!!.code
  } else {
    code
  }

  return when (responseCode) {
      in 200..299 -> {
          val lastModified = header("Last-Modified")
          val etag = header("ETag")
          val contentType = header("Content-Type")
          // An explicit size wins over Content-Length; with size null and a missing or non-numeric
          // header, such as "abc", the length is 0.
          val fileLength = (size ?: header("Content-Length")?.toLongOrNull()) ?: 0
          // supportRanges is null when Accept-Ranges is absent, true only for exactly "bytes"
          // (case-sensitive) and false for any other value such as "none".
          DownloadResult.Downloaded(supportRanges = header("Accept-Ranges")?.let { it == "bytes" }, lastModified = lastModified, eTag = etag, contentRange = header("Content-Range"), contentType = contentType, downloadedSize = fileLength)
      }
      304 -> DownloadResult.NotModified
      400 -> {
        Logger.warn("Bad Request: ${this.request.url} Headers:")
        Logger.debug(this.request.headers.toString())
        return DownloadResult.Failed("Bad Request", responseCode)
      }
      401 -> DownloadResult.Failed("Authorization required", responseCode)
      403 -> DownloadResult.Failed("Forbidden", responseCode)
      404 -> DownloadResult.Failed("${this.request.url} not found", responseCode)
      416 -> DownloadResult.Failed("Range error", responseCode)
      // 429 and 5xx are grouped with network errors as NotConnected, not Failed.
      429 -> DownloadResult.NotConnected("Request throttled")
      451 -> {
        // Falls back to the response's status message when the server sends no error-message
        // header.
        val errorMessage: String = header("error-message") ?: message
        return DownloadResult.Failed(errorMessage, responseCode)
      }
      in 500..599 -> DownloadResult.NotConnected("Server error")
      else -> DownloadResult.Failed("Unexpected HTTP status code $code", responseCode)
  }
}

internal fun IOException.toDownloadResult(
  url: String
): DownloadResult {
  // The url is named for the three connection failures; any other exception keeps its own message,
  // or its toString when that is null.
  val message = when (this) {
    is ConnectException -> "Connection to $url failed: $message"
    is UnknownHostException -> "Host $url not found: $message"
    is SocketTimeoutException -> "Connection to $url timed out: $message"
    else -> message ?: "Unknown IO error $this"
  }
  return DownloadResult.NotConnected(message)
}

internal fun OkHttpClient.Builder.setupCustomHeaders(
  contributors: List<CustomHeaderContributor>,
): OkHttpClient.Builder {
  // Runs for every request through the client; headers are appended, so existing values with the
  // same name remain.
  return addInterceptor { chain ->
    chain.proceed(
      chain.request().newBuilder()
        .apply {
          allHeadersFrom(contributors).forEach {
            this.addHeader(it.key, it.value)
          }
        }
        .build()
    )
  }
}
