/*
 * Asks the enterprise server for the lowest Toolbox version it supports. The machine config from
 * EnterpriseConfigManager gives the server URL, a DownloadManager session's client sends the GET,
 * and the JSON reply's minSupportedVersion becomes a BuildNumber. No config, a non-success status
 * or any failure gives null, but coroutine cancellation is still thrown.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.tinylog.kotlin.Logger
import kotlin.coroutines.coroutineContext

class EnterpriseToolboxSupportedVersionProvider(
    private val downloadManager: DownloadManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
) {
    suspend fun getMinimumSupportedVersion(): BuildNumber? {
        // Without a machine config there is no server to ask, so no minimum is reported.
        val config = enterpriseConfigManager.config.value?.machineConfig ?: return null

        try {
            val request = Request.Builder()
                .get()
                .url("${config.tbeServerUrl}/api/toolbox/version")
                .header("User-Agent", Build.userAgent)
                .build()

            // The return inside use leaves the whole method, and use still closes the response
            // before null comes back.
            val responseBody = downloadManager.createSession().httpClient.newCall(request).await().use { response ->
                if (!response.isSuccessful) return null

                response.body!!.use {
                    it.charStream().readText()
                }
            }

            // A body that is not a JSON object, or that has no minSupportedVersion key, throws
            // here and ends in the catch, which returns null.
            val parsed = Json.parseToJsonElement(responseBody) as JsonObject
            return BuildNumber(parsed["minSupportedVersion"]!!.jsonPrimitive.content)
        } catch (error: Throwable) {
            // Rethrow cancellation instead of logging it as a server failure
            coroutineContext.ensureActive()
            Logger.warn(error, "Failed to check minimum supported version of the app on server ${config.tbeServerUrl}")
            return null
        }
    }
}
