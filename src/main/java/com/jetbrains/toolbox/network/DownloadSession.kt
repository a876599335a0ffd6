/*
 * Declares an HTTP session that sits in a coroutine context as an element under its own key. It
 * offers POST, DELETE and GET calls that each return a DownloadResult paired with the response
 * bytes. The context extensions below look the session up, so suspending code can reach the shared
 * OkHttp client without passing it along explicitly.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

interface DownloadSession : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<DownloadSession>

    suspend fun post(
        url: String,
        query: Map<String, String>,
        headers: Map<String, String> = mapOf(),
        noCache: Boolean = false,
    ): Pair<DownloadResult, ByteArray>

    suspend fun delete(
        url: String,
        query: Map<String, String>,
        headers: Map<String, String>,
    ): Pair<DownloadResult, ByteArray>

    suspend fun post(
        url: String,
        json: JsonObject,
        headers: Map<String, String> = mapOf(),
        noCache: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    val httpClient: OkHttpClient

    suspend fun getAsync(
        url: String,
        timeout: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false,
    ): Pair<DownloadResult, ByteArray>

    suspend fun createNewRequest(
        url: String,
        authorization: String? = null,
        eTag: String? = null,
        noCache: Boolean = false,
    ): Request.Builder
}

/**
 * Throws IllegalStateException when the context holds no session, so callers must run inside a
 * context that includes one.
 */
internal val CoroutineContext.session: DownloadSession
  get() = this[DownloadSession.Key] ?: error("No DownloadSession in context")

/**
 * Provides access to the coroutine context's HTTP client.
 */
val CoroutineContext.httpClient: OkHttpClient
  get() = session.httpClient
