/*
 * Posts JSON to a local IDE's toolbox API and reads the reply. connect builds an authorized POST
 * through the manager's shared OkHttp client and runs it through awaitWithRetries, which re-sends
 * after an HTTP 429 or an exception, with growing delays. An IOException that escapes becomes
 * null. readResponseString then drops leading spaces from a response body.
 */
@file:JvmName("HttpUtilsConnectorKt")

package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import java.io.IOException
import kotlin.coroutines.coroutineContext
import com.jetbrains.toolbox.network.await
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

class HttpUtilsConnector(private val intelliJResponseManager: IntelliJResponseManager) {
  /**
   * Accepts extra keys in input, writes default values and leaves null fields out of the output.
   */
  internal val json =
    Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

  internal suspend fun connect(
    path: String,
    body: String,
    address: IntelliJLocalAddressInfo,
  ): Response? {
    return try {
        buildCall(
          url = "${address.baseUrl}/api/toolbox/$path",
          body = body.toRequestBody("application/json".toMediaType()),
          token = address.token,
        ).awaitWithRetries()
    } catch (e: IOException) {
      // Only an IOException becomes null; any other exception from the final attempt reaches the
      // caller.
      null
    }
  }

  private fun buildCall(
    url: String,
    body: RequestBody,
    token: String,
  ): Call {
    return intelliJResponseManager.httpClient.newCall(
      prepareNewRequest(url, token).post(body).build(),
    )
  }

  private fun prepareNewRequest(
    url: String,
    token: String,
  ): Request.Builder {
    return Request.Builder()
      .header("Authorization", "toolbox $token")
      .header("Connection", "close")
      .header("User-Agent", Build.userAgent)
      .header("Accept-Encoding", "identity")
      .url(url)
  }

  internal suspend fun readResponseString(source: BufferedSource): String? {
    while (coroutineContext.isActive) {
      // runInterruptible lets cancellation interrupt the blocking read on the IO dispatcher.
      val byte = runInterruptible(Dispatchers.IO) { source.readByte() }.toInt()
      when {
        // skip spaces
        byte == ' '.code -> continue
        // A byte with its high bit set is negative as a signed byte, so it ends the read with
        // null.
        byte < 0 -> return null
        // first byte of the response
        else -> {
          if (!coroutineContext.isActive) break
          return byte.toChar().toString() + source.readUtf8()
        }
      }
    }
    return null
  }
}

suspend fun Call.awaitWithRetries(
  retries: Int = 3,
  initialDelay: Duration = 1.seconds,
): Response {
  // With the defaults, attempts 0 and 1 wait 1s and 2s after a 429 or a failure, then 8s (1s ×
  // 2^3) before the last, unguarded try.
  repeat(retries - 1) { attempt ->
    try {
      // A Call can run only once, so each attempt executes a fresh clone.
      val response = clone().await()
      if (response.code != 429) return response
      response.close()
    } catch (e: Exception) {
      // retried after the delay below
    }
    delay(1.seconds * 2.0.pow(attempt))
  }

  delay(initialDelay * 2.0.pow(retries))
  return clone().await()
}
