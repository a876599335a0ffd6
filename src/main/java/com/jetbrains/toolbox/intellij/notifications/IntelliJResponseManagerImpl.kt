/*
 * Sends authenticated HTTP requests to a local IDE's built-in server under /api/toolbox/ and
 * decodes the JSON reply. The two public entry points resolve the IDE's address and token, then go
 * through connect or connectGet, which build the call, await it and pass the response to
 * handleResponse. handleResponse checks the status, reads the body with readResponseString and
 * decodes it. A missing address, a non-200 status, an IOException or a decoding failure yields
 * null, while status 429 raises TooManyRequestsException; GET calls are capped at 15 seconds.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.tinylog.kotlin.Logger

class IntelliJResponseManagerImpl(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val timeout: Duration = 30.seconds,
) : IntelliJResponseManager {

    /**
     * Built on first use with the constructor's timeout as the read timeout and a fixed one-second
     * connect timeout. It allows only HTTP/1.1 and disables retry on connection failure, so a
     * failed connection reaches connect or connectGet once, as an IOException.
     */
    override val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .readTimeout(timeout)
            .connectTimeout(1.seconds)
            .callTimeout(Duration.ZERO)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * ignoreUnknownKeys lets replies carry fields the response class lacks, and explicitNulls
     * false leaves null properties out of encoded notifications.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
        explicitNulls = false
    }

    override suspend fun postNotificationToIntelliJServer(
        toolInstance: ToolInstance,
        path: String,
        data: IntelliJApiNotification,
    ): IntelliJNotificationApiResponse? {
        // Without a resolvable address no request is made and the caller gets null.
        val address = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return null
        val ideUrl = address.baseUrl
        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path, $data")
        return connect(path, data, address) { handleResponse(it, toolInstance, ideUrl) }
    }

    override suspend fun getDataFromIntelliJServer(
        toolInstance: ToolInstance,
        path: String,
        ideConnection: IdeConnection?,
    ): IntelliJNotificationApiResponse? {
        // Uses the explicit IDE connection when one is given and yields an address. Otherwise it
        // falls back to the default vmoptions lookup.
        val address = ideConnection?.let { intellijAddressParser.fromIdeConnection(it) }
            ?: intellijAddressParser.fromDefaultVmoptions(toolInstance)
            ?: return null
        val ideUrl = address.baseUrl
        Logger.trace("Getting from `${toolInstance.channel.installationDirectory}` running at ${address.baseUrl}: $path")
        return connectGet(path, address) { handleResponse(it, toolInstance, ideUrl) }
    }

    private suspend fun handleResponse(
        response: Response,
        toolInstance: ToolInstance,
        ideUrl: String,
    ): IntelliJNotificationApiResponse? {
        if (response.code != 200) {
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response code on $ideUrl: ${response.code} ${response.message}")
            // 429 is the only status turned into an exception, so callers can tell throttling
            // apart from other failures; every other non-200 code returns null after logging.
            if (response.code == 429) {
                throw IntelliJResponseManager.TooManyRequestsException()
            }
            return null
        }
        try {
            val body = response.body
            if (body == null) {
                Logger.warn("IDE ${toolInstance.channel.installationDirectory} has not returned a body in the response code on $ideUrl")
                return null
            }
            // use closes the source even when reading stops early. A null from readResponseString,
            // on cancellation or a non-ASCII first byte, ends the call with null.
            val responseString = body.source().use { source ->
                readResponseString(source)
            } ?: return null

            val updateNotificationResponse = json.decodeFromString(
                IntelliJNotificationApiResponse.serializer(),
                responseString
            )
            Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
            return updateNotificationResponse
        } catch (e: Exception) {
            // rethrows if the coroutine was cancelled, otherwise returns null
            currentCoroutineContext().ensureActive()
            Logger.debug(e, "IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled")
            return null
        }
    }

    /**
     * Reads one byte at a time on the IO dispatcher, interruptibly so cancellation can break a
     * blocked read, and skips leading ASCII spaces (0x20). For example, the body "  {}" yields
     * "{}".
     */
    private suspend fun readResponseString(source: BufferedSource): String? {
        // Skip leading spaces before we start reading a response.
        var byte: Int
        do {
            if (!currentCoroutineContext().isActive) return null

            @Suppress("BlockingMethodInNonBlockingContext") // runInterruptible is able to run blocking invocations in coroutines
            byte = runInterruptible(Dispatchers.IO) {
                // readByte throws EOFException on an empty body, and handleResponse's catch turns
                // that into null.
                source.readByte().toInt()
            }
        } while (byte == 0x20)

        // Byte is signed, so a first non-space byte of 0x80 or above becomes a negative Int and
        // the method returns null.
        if (byte < 0) return null

        if (!currentCoroutineContext().isActive) return null

        // Here byte is in 0..127, so toChar gives the matching ASCII character.
        val first = byte.toChar()

        return StringBuilder().append(first)
            .append(source.readUtf8())
            .toString()
    }

    private suspend fun <T> connect(
        path: String,
        data: IntelliJApiNotification,
        address: IntelliJLocalAddressInfo,
        body: suspend (Response) -> T,
    ): T? {
        // Only IOException maps to null; TooManyRequestsException thrown by body propagates to the
        // caller.
        return try {
            buildCall("${address.baseUrl}/api/toolbox/$path", data, address.token)
                .await()
                .use { body(it) }
        } catch (e: IOException) {
            null
        }
    }

    private suspend fun <T> connectGet(
        path: String,
        address: IntelliJLocalAddressInfo,
        body: suspend (Response) -> T,
    ): T? {
        return try {
            // On expiry the block is cancelled and null is returned. The isActive checks and
            // interruptible reads in readResponseString let it stop promptly.
            withTimeoutOrNull(15.seconds) {
                buildGetCall("${address.baseUrl}/api/toolbox/$path", address.token)
                    .await()
                    .use { body(it) }
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The body is encoded with the shared json settings, so default values are included and nulls
     * are omitted.
     */
    private fun buildCall(url: String, data: IntelliJApiNotification, token: String): Call {
        val request = prepareNewRequest(url, token)
            .post(json.encodeToString(IntelliJApiNotification.serializer(), data).toRequestBody("application/json".toMediaType()))
            .build()
        return httpClient.newCall(request)
    }

    private fun buildGetCall(url: String, token: String): Call {
        val request = prepareNewRequest(url, token)
            .get()
            .build()
        return httpClient.newCall(request)
    }

    /**
     * Each request sends the token with a "toolbox" prefix in Authorization, asks the server to
     * close the connection after replying, and requests identity encoding so the body arrives
     * uncompressed for byte-level reading.
     */
    private fun prepareNewRequest(url: String, token: String): Request.Builder {
        return Request.Builder()
            .header("Authorization", "toolbox $token")
            .header("Connection", "close")
            .header("User-Agent", Build.userAgent)
            .header("Accept-Encoding", "identity")
            .url(url)
    }
}
