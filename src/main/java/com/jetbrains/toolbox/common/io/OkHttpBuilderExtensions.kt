/*
 * Lets OkHttpClient builder timeouts take a Kotlin Duration by converting it to java.time.Duration
 * and calling the builder's own overload.
 */
package com.jetbrains.toolbox.common.io

import kotlin.time.Duration
import kotlin.time.toJavaDuration
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.callTimeout(duration: Duration) = callTimeout(duration.toJavaDuration())
fun OkHttpClient.Builder.connectTimeout(duration: Duration) = connectTimeout(duration.toJavaDuration())
fun OkHttpClient.Builder.readTimeout(duration: Duration) = readTimeout(duration.toJavaDuration())
