package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext

import okhttp3.OkHttpClient

/**
 * Throws IllegalStateException when the context carries no DownloadSession.
 */
internal val CoroutineContext.session: DownloadSession
  get() = this[DownloadSession.Key] ?: error("No DownloadSession in context")

/**
 * Provides access to the coroutine context's HTTP client.
 */
val CoroutineContext.httpClient: OkHttpClient
  get() = session.httpClient
