/*
 * Uses the timeout for both reads and connects only when it exceeds 10 seconds. For example, 10 s
 * leaves the builder's defaults, while 30 s sets both.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import okhttp3.OkHttpClient
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun OkHttpClient.Builder.setupTimeouts(timeout: Duration) = apply {
  if (timeout > 10.toDuration(DurationUnit.SECONDS)) {
    readTimeout(timeout)
    connectTimeout(timeout)
  }
}
