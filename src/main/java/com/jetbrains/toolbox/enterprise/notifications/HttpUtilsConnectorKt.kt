@file:JvmName("HttpUtilsConnectorKt")

package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.network.await
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.Response

suspend fun Call.awaitWithRetries(
  retries: Int = 3,
  initialDelay: Duration = 1.seconds,
): Response {
  // With the defaults, attempts run at 0s and 1s, then 3s later, then 8s before the final attempt.
  repeat(retries - 1) { attempt ->
    try {
      // A Call runs only once, so each attempt uses a clone.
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
