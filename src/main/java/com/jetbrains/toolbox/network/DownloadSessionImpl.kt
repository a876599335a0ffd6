/*
 * Sends form and JSON POSTs, DELETEs and GETs over OkHttp and turns every outcome into a
 * DownloadResult paired with the response bytes; those bytes are an empty array whenever the call
 * or the body read fails. Requests start from createNewRequest. The POST and DELETE paths run
 * through makeCall, which picks the cached or the cache-less client, while getAsync has its own
 * path with special handling for 403. The cache-less client is derived from the cached one, so
 * both use the same settings. The session is also a coroutine context element under
 * DownloadSession.Key.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.util.setupLoggingVerbosity
import com.jetbrains.toolbox.network.util.setupProxy
import com.jetbrains.toolbox.network.util.setupTimeouts
import com.jetbrains.toolbox.network.util.setupTrustedCertificates
import com.jetbrains.toolbox.settings.SettingsManager

import java.io.Closeable
import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

/**
 * Proxy, connect timeout and logging verbosity are read from settingsManager.settings.value once,
 * when the clients are built, so later settings changes do not reach this session's clients.
 */
class DownloadSessionImpl(
  private val settingsManager: SettingsManager,
  certificateContext: CertificateManagerContext?,
  proxyAuthenticator: ProxyAuthenticator,
  downloadCache: Cache?,
  regionUrlMapperInterceptor: Interceptor?,
  authInterceptors: List<AuthInterceptor>,
  customHeaderContributors: List<CustomHeaderContributor>,
  dispatcher: Dispatcher
) : AbstractCoroutineContextElement(DownloadSession.Key), DownloadSession, Closeable {
  /**
   * Only the disk cache is released, which every session of the download manager shares; the
   * cache-less client shares the connection pool and dispatcher, which stay open.
   */
  override fun close() {
    httpClient.cache?.close()
  }

  override suspend fun post(
    url: String,
    query: Map<String, String>,
    headers: Map<String, String>,
    noCache: Boolean
  ): Pair<DownloadResult, ByteArray> {
    val formBuilder = FormBody.Builder()
    // Each map entry becomes one form field, and an empty map yields an empty form body.
    query.forEach { (t, u) ->
      formBuilder.add(t, u)
    }

    val formBody = formBuilder.build()

    val request = createNewRequest(url, headers, noCache).post(formBody)

    return makeCall(request, url, noCache)
  }

  override suspend fun post(
    url: String,
    json: JsonObject,
    headers: Map<String, String>,
    noCache: Boolean
  ): Pair<DownloadResult, ByteArray> {
    // The JSON object is serialized with toString and sent with the application/json media type.
    val request = createNewRequest(url, headers, noCache).post(json.toString().toRequestBody("application/json".toMediaType()))

    return makeCall(request, url, noCache)
  }

  override suspend fun delete(
    url: String,
    query: Map<String, String>,
    headers: Map<String, String>
  ): Pair<DownloadResult, ByteArray> {
    val formBuilder = FormBody.Builder()
    query.forEach { (t, u) ->
      formBuilder.add(t, u)
    }

    val formBody = formBuilder.build()

    // DELETE always goes through the cached client, and the form fields travel as the DELETE body.
    val request = createNewRequest(url, headers, false).delete(formBody)

    return makeCall(request, url, false)
  }

  private suspend fun makeCall(request: Request.Builder, url: String, noCache: Boolean): Pair<DownloadResult, ByteArray> {
    val emptyByteArray = ByteArray(0)

    // When noCache is true, the client built with cache(null) is used, so nothing is read from or
    // written to the disk cache.
    val httpClient = if (noCache) httpClientNoCache else this@DownloadSessionImpl.httpClient

    val response = try {
      val call = httpClient.newCall(request.build())

      // Blocking calls are executed synchronously on the current thread
      coroutineContext[BlockingCalls]?.let {
        call.execute()
      } ?: call.await()
    } catch (ioException: IOException) {
      Logger.warn(ioException, "Failed to execute http request to $url")
      return Pair(ioException.toDownloadResult(url), emptyByteArray)
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to execute http request to $url")

      // If the coroutine was cancelled, ensureActive rethrows, so cancellation is not turned into
      // a Failed result; any other throwable becomes Failed with its message or "Unknown error".
      coroutineContext.ensureActive()

      return Pair(
        DownloadResult.Failed(error = t.message ?: "Unknown error"),
        emptyByteArray
      )
    }

    try {
      // The use blocks close the response and its body even when reading throws; a null body
      // yields the empty array.
      return response.use { response ->
        val downloadResult = response.toDownloadResult()

        Pair(downloadResult, response.body?.use {
          it.bytes()
        } ?: emptyByteArray)
      }
    } catch (ioException: IOException) {
      // An IOException while reading the body discards the status-based result and reports
      // NotConnected instead.
      Logger.error(
        "Error reading the response body for '$url': ${ioException.message}"
      )
      return Pair(
        DownloadResult.NotConnected(error = ioException.message ?: "Unknown error"),
        emptyByteArray
      )
    } catch (e: Exception) {
      Logger.info(e,
        "Error reading '$url': ${e.message}"
      )

      // Other read failures report Failed together with the HTTP status code that had already
      // arrived.
      return Pair(
        DownloadResult.Failed(e.message ?: "Unknown error", response.code),
        emptyByteArray
      )
    }
  }

  override suspend fun createNewRequest(
    url: String,
    authorization: String?,
    eTag: String?,
    noCache: Boolean
  ): Request.Builder {
    // header replaces any existing User-Agent; Authorization and If-None-Match are added only when
    // non-null, and FORCE_NETWORK makes OkHttp skip the cache lookup.
    return Request.Builder()
      .url(url)
      .header("User-Agent", Build.userAgent).apply {
        if (noCache) cacheControl(CacheControl.FORCE_NETWORK)
      }.apply {
        authorization?.let { addHeader("Authorization", it) }
      }.apply {
        eTag?.let { addHeader("If-None-Match", it) }
      }
  }

  override suspend fun getAsync(
    url: String,
    timeout: Long,
    progress: ActionProgress?,
    authorization: String?,
    suppressAuthorizationError: Boolean
  ): Pair<DownloadResult, ByteArray> {
    // Unlike makeCall, this path always uses the cached client and always suspends on await,
    // whatever the BlockingCalls context says.
    val request = createNewRequest(url, authorization, null, false).get().build()

    val emptyByteArray = ByteArray(0)

    val response = try {
      httpClient.newCall(request).await()
    } catch (ioException: IOException) {
      return ioException.toDownloadResult(url) to emptyByteArray
    } catch (e: Throwable) {
      // Cancellation is rethrown before anything is logged.
      coroutineContext.ensureActive()
      Logger.info(e, "Error requesting $url. ${e.message}")
      return DownloadResult.Failed(e.message ?: "Unknown error") to emptyByteArray
    }

    try {
      return response.use {
        // Every status except 403 returns its body; for example, a 404 still yields the error page
        // bytes with its status-derived result.
        if (response.code != 403) {
          val bytes = response.body?.use {
            it.byteStream().use { stream ->
              stream.readBytes()
            }
          }
          return@use response.toDownloadResult() to (bytes ?: emptyByteArray)
        }

        // On a 403 the body is read as text and shown through progress as the error message, with
        // "Authorization required" used when there is no body.
        val errorBody = response.body?.use { it.string() }

        if (suppressAuthorizationError) {
          Logger.info("Suppressed authorization error: $errorBody")
        } else {
          progress?.error(errorBody?.let { trl(it) } ?: trl("Authorization required"))
        }

        response.toDownloadResult() to emptyByteArray
      }
    } catch (e: Throwable) {
      Logger.info(e, "Error reading $url. ${e.message}")
      return DownloadResult.Failed(e.message ?: "Unknown error", response.code) to emptyByteArray
    }
  }

  /**
   * Must stay declared before httpClientNoCache, which reads it during
   * construction.
   */
  override val httpClient: OkHttpClient = OkHttpClient.Builder()
    .connectionPool(connectionPool)
    .protocols(listOf(Protocol.HTTP_1_1))
    .dispatcher(dispatcher)
    .setupProxy(settingsManager.settings.value.proxy, proxyAuthenticator)
    .retryOnConnectionFailure(true)
    .setupTrustedCertificates(certificateContext)
    .setupCustomHeaders(customHeaderContributors)
    .setupTimeouts(settingsManager.settings.value.network.connectTimeout)
    .cache(downloadCache)
    .setupLoggingVerbosity(settingsManager.settings.value.advanced.httpLoggingVerbosity)
    .apply {
      // OkHttp runs application interceptors in the order they are added, so the region
      // interceptor runs before the auth interceptors, which then run in list order.
      regionUrlMapperInterceptor?.let { addInterceptor(it) }
      authInterceptors.forEach { addInterceptor(it) }
    }
    .build()

  /**
   * newBuilder keeps the pool, dispatcher, proxy, certificates and interceptors; only the cache is
   * removed.
   */
  private val httpClientNoCache: OkHttpClient = httpClient.newBuilder()
    .cache(null)
    .build()
}
