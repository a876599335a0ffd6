/*
 * Reports the state of running Fleet instances and sends them commands through a local "dock" HTTP
 * service. The dock's address and CSRF token are read from files in the Fleet caches directory,
 * and a workspace-to-channel file maps workspace ids to channel ids. Each time the tool manager's
 * model changes, status() queries the dock's ships and each ship's own host and port, then
 * publishes a map of channel to status. shutdown() and openUri() use the same address and token
 * files and send POST requests that carry the token.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.common.io.callTimeout
import com.jetbrains.toolbox.common.io.connectTimeout
import com.jetbrains.toolbox.common.io.readTimeout
import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.fleet.FleetStatusManager
import com.jetbrains.toolbox.fleet.core.dto.ShipDto
import com.jetbrains.toolbox.fleet.core.dto.UsageInfoDto
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.network.dispatcher
import com.jetbrains.toolbox.tools.ToolStatusProvider
import com.jetbrains.toolbox.tools.model.ChannelId
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.FileSystem
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Exposes Fleet status both as a FleetStatusManager and as a ToolStatusProvider, and starts the
 * refresh loop in the given scope as soon as it is built.
 */
class FleetStatusManagerImpl(
    private val fileSystem: FileSystem,
    private val toolManager: ToolManager,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    scope: CoroutineScope,
) : FleetStatusManager, ToolStatusProvider {

    /**
     * Starts empty, and only the init loop writes to it. Outside this class it is exposed
     * read-only through status.
     */
    internal val ideStatuses: MutableStateFlow<Map<ChannelId, FleetStatus>> = MutableStateFlow(emptyMap())
    override val status: StateFlow<Map<ChannelId, FleetStatus>> = ideStatuses.asStateFlow()

    /**
     * Used only as the HTTP read timeout.
     */
    private val TIMEOUT = 5.toDuration(DurationUnit.SECONDS)

    private val SHIPS_PATH = "/ships"
    private val URL_PATH = "/url"
    private val USAGE_PATH = "/usage"
    private val SHUTDOWN_PATH = "/shutdown"
    private val HANDLE_URL = "/handleFleetUrl"

    private val cachesDir = fleetCachesDir()

    private val dockAddressFile = cachesDir / "dock.address"
    private val dockCsrfTokenFile = cachesDir / "dock.csrftoken"
    private val dockLockFile = cachesDir / "dock.lock"
    private val workspaceToChannel = cachesDir / "workspace-to-channel.txt"

    /**
     * Returns an empty map, rather than throwing, when there is no address, the ships request
     * fails, or the JSON cannot be decoded. A ship is skipped if its workspace has no channel
     * mapping, if its /url or /usage call fails, or if its usage cannot be decoded.
     */
    internal suspend fun status(): Map<ChannelId, FleetStatus> {
        val url = getHostAddress() ?: return emptyMap()
        val shipsData = try {
            get(httpClient, url + SHIPS_PATH)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.warn(e, "Failed to get Fleet ships")
            null
        } ?: return emptyMap()
        val workspaceToChannelIdMapping = getWorkspaceChannelIdMapping()

        val ships = runCatching {
            json.decodeFromString<Map<String, ShipDto>>(shipsData)
        }.onFailure {
            Logger.trace(it, "Failed to decode Fleet response + $shipsData")
        }.getOrDefault(emptyMap())

        // Ships without a shipState are dropped. If two ships map to the same channel, toMap keeps
        // the one that comes later.
        val userInfo = ships.values.mapNotNull { it.shipState }.mapNotNull {
            val channelId = workspaceToChannelIdMapping[it.workspaceId] ?: return@mapNotNull null
            val shipId = it.workspaceId
            val (openUrl, usageInfo) = try {
                val openUrl = get(httpClient, "${it.workspaceHost}:${it.workspacePort}$URL_PATH") ?: return@mapNotNull null
                val usageData = get(httpClient, "${it.workspaceHost}:${it.workspacePort}$USAGE_PATH") ?: return@mapNotNull null
                openUrl to json.decodeFromString<UsageInfoDto>(usageData)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.warn(e, "Failed to get Fleet ship status")
                return@mapNotNull null
            }
            channelId to FleetStatus(shipId, openUrl, null, usageInfo.users.map { dto ->
                FleetStatus.UserInfo(
                    dto.name,
                    dto.firstSeenUTC,
                    dto.lastSeenUTC,
                    dto.gone
                )
            })
        }

        return userInfo.toMap()
    }

    override suspend fun shutdown(channelId: ChannelId): Boolean {
        // Only channels with a known workspace can be shut down
        val workspaceToChannelIdMapping = getWorkspaceChannelIdMapping()
        // A channel that no workspace maps to throws instead of returning false. Unreadable dock
        // files, by contrast, only return false.
        val workspaceId =
            workspaceToChannelIdMapping.entries.find { it.value == channelId }?.key
                ?: throw UnsupportedOperationException()

        val url = getHostAddress() ?: return false
        val csrfToken = getCsrfToken() ?: return false
        val shipsData = get(httpClient, url + SHIPS_PATH) ?: return false

        // Picks the first ship of the workspace whose shutdown POST succeeds and stops there. A failed call is
        // logged and counts as no match. Cancellation is rethrown so cancelling the caller still
        // ends the loop.
        val shipId = json.decodeFromString<Map<String, ShipDto>>(shipsData)
            .filterValues { it.shipState?.workspaceId == workspaceId }.keys.find { shipId ->
            try {
                post(httpClient, url + SHIPS_PATH + "/" + shipId + SHUTDOWN_PATH, csrfToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.warn(e, "Failed to shutdown Fleet")
                null
            } == true
        }
        return shipId != null
    }

    /**
     * Each non-blank line is read as "workspaceId channelId". For example, "abc stable" becomes
     * abc → ChannelId("stable"). If a workspace id appears on more than one line, associate keeps
     * the last one.
     */
    private fun getWorkspaceChannelIdMapping(): Map<String, ChannelId> {
        return if (!fileSystem.exists(workspaceToChannel)) {
            emptyMap()
        } else {
            fileSystem.source(workspaceToChannel).buffer().use { it.readUtf8() }.lines().filter { it.isNotBlank() }.associate {
                val (workspaceId, channelId) = it.split(" ")
                workspaceId to ChannelId(channelId)
            }
        }
    }

    private val httpClient by lazy { createHttpClient() }

    /**
     * Reads the address only when both the lock file and the token file exist. A missing,
     * unreadable or blank address file gives null.
     */
    private fun getHostAddress() =
        if (fileSystem.exists(dockLockFile) && fileSystem.exists(dockCsrfTokenFile)) {
            runCatching { fileSystem.source(dockAddressFile).buffer().use { it.readUtf8() }.trim() }.getOrNull()
                ?.takeIf { it.isNotBlank() }
        } else {
            null
        }

    /**
     * Uses the same existence check as getHostAddress. If the files exist but the read fails, the
     * result is an empty string rather than null, so callers still go on to send the request.
     */
    private fun getCsrfToken() =
        if (fileSystem.exists(dockLockFile) && fileSystem.exists(dockCsrfTokenFile)) {
            runCatching { fileSystem.source(dockCsrfTokenFile).buffer().use { it.readUtf8() }.trim() }
                .getOrNull() ?: ""
        } else {
            null
        }

    /**
     * Allows one second to connect and five seconds per read. Duration.ZERO turns off the overall
     * call limit. Only HTTP/1.1 is used, and a failed connection is not retried.
     */
    private fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .readTimeout(TIMEOUT)
            .connectTimeout(1.toDuration(DurationUnit.SECONDS))
            .callTimeout(Duration.ZERO)
            .dispatcher(dispatcher)
            .protocols(listOf(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Returns false when the dock files are missing or the POST throws. A non-successful HTTP
     * status still returns true.
     */
    override suspend fun openUri(uri: URI): Boolean {
        Logger.info("Trying to open Fleet with dock api, uri: $uri")
        val url = getHostAddress() ?: return false
        Logger.info("Host address is present: $url")
        runCatching {
            val token = getCsrfToken() ?: return false
            Logger.info("Calling Fleet Dock HTTP API /$HANDLE_URL with body '$uri'")
            // The dock's answer is not checked; a delivered request counts as opened
            post(httpClient, url + HANDLE_URL, token, uri.toString())
            return true
        }.onFailure {
            Logger.info(it) { "Can't send a notification to the already running Fleet" }
        }
        return false
    }

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Refreshes on every distinct non-null model. collectLatest cancels a status() call that is
     * still running when a newer model arrives, which is why the HTTP helpers rethrow
     * CancellationException.
     */
    init {
        scope.launch {
            toolManager.model.mapNotNull { it }.distinctUntilChanged().collectLatest {
                ideStatuses.value = status()
            }
        }
    }

    /**
     * A non-2xx response is logged and gives null, while network errors propagate to the caller.
     * The response and its body are closed in both cases.
     */
    private suspend fun get(client: OkHttpClient, url: String): String? {
        val request: Request = Request.Builder().url("http://$url").get().build()
        val response = client.newCall(request).await()
        return response.use {
            if (it.isSuccessful) {
                it.body?.use { it.string() }
            } else {
                Logger.warn("Request to $url failed with exit code: ${it.code}: ${it.message}")
                null
            }
        }
    }

    /**
     * With no body, an empty request body is sent so that POST is still valid. The CSRF token goes
     * in a header, and the result is only whether the status was 2xx.
     */
    private suspend fun post(client: OkHttpClient, url: String, csrf: String, body: String? = null): Boolean {
        val CSRF_TOKEN = "Fleet-CSRF-Token"
        val requestBody = body?.toRequestBody() ?: byteArrayOf().toRequestBody()

        val request = Request.Builder().url("http://$url").post(requestBody).header(CSRF_TOKEN, csrf).build()
        val response = client.newCall(request).await()
        return response.use {
            it.isSuccessful
        }
    }
}
