@file:JvmName("DispatcherKt")

package com.jetbrains.toolbox.network

import java.util.concurrent.Executors

import okhttp3.Dispatcher

/**
 * Daemon threads keep the pool from holding the JVM open, and the cached pool grows threads on
 * demand.
 */
private val executorService = Executors.newCachedThreadPool { runnable: Runnable -> Thread(runnable, "HTTP Client pool").apply { isDaemon = true } }

/**
 * Shared HTTP Dispatcher.
 */
val dispatcher = Dispatcher(executorService).also {
    // This raises OkHttp's per-host concurrency limit from its default of 5 to 24.
    it.maxRequestsPerHost = 24
}

/**
 * HTTP Dispatcher for auth token requests, kept separate from [dispatcher].
 */
val authTokenRequestsDispatcher = Dispatcher(executorService)
