/*
 * Collects local logs for a dev environment, uploads them with an HTTP PUT to an endpoint obtained
 * from SpaceportActions, then opens a prefilled new-issue page through the desktop manager.
 * reportProblem drives the flow and, unless cancelled, always ends in launchBrowser. It passes the
 * report id only when an endpoint was obtained. Each failure is logged and leaves the report with
 * fewer links rather than stopping it. Both methods read the shared account StateFlow separately,
 * so they may see different values.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.spaceport.auth.SpaceportAccount
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class CodeCanvasReporter(
    private val account: StateFlow<SpaceportAccount?>,
    private val logsCollector: LogCollector,
    private val actions: SpaceportActions,
    private val desktopManager: LocalDesktopManager,
    private val logger: Logger) {

    /**
     * Formats the current time as day.month.year hour:minute:second in the zone named by the
     * user.timezone property; TimeZone.getTimeZone falls back to GMT for an unknown id.
     */
    private fun getTimestamp(): String {
        val tz = System.getProperty("user.timezone")
        val df = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
        df.timeZone = TimeZone.getTimeZone(tz)
        return df.format(Date())
    }

    suspend fun reportProblem(devEnvId: String) {
        // A collector failure only costs the upload: logsPath becomes null and the report still
        // goes on to launchBrowser.
        val logsPath = try {
            logsCollector.collect(devEnvId)
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (err: Throwable) {
            logger.warn(err) { "Toolbox logs won't be uploaded ($devEnvId): logs collector failed" }
            null
        }
        val acc = account.value
        if (acc == null) {
            logger.warn("Toolbox logs won't be uploaded ($devEnvId): SpaceportAccount is null")
        }
        // Nothing can be uploaded here, so no report id is passed; with a null account
        // launchBrowser then returns without opening anything.
        if (logsPath == null || acc == null) {
            launchBrowser(devEnvId, null)
            return
        }

        // A failed Result is logged and mapped to null, which skips the upload and leaves reportId
        // null.
        val endpoint = actions.getTroubleshootingEndpoint(acc, devEnvId).getOrElse { err ->
            logger.warn(err) { "Toolbox logs won't be uploaded ($devEnvId): failed to get troubleshooting endpoint" }
            null
        }
        if (endpoint != null) {
            try {
                val client = OkHttpClient.Builder().build()
                val requestBody = logsPath.toFile().asRequestBody("application/octet-stream".toMediaType())
                val requestBuilder = Request.Builder()
                    .url(endpoint.uploadUrl)
                    .put(requestBody)
                endpoint.headers.forEach { (k, v) ->
                    requestBuilder.addHeader(k, v)
                }
                val request = requestBuilder.build()

                // The blocking execute runs on the IO dispatcher and use closes the response; a
                // non-success code is only logged.
                withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            logger.warn("Error uploading Toolbox logs ($devEnvId): HTTP ${response.code}")
                        }
                    }
                }
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (e: Exception) {
                logger.warn(e) { "Error uploading Toolbox logs ($devEnvId)" }
            }
        }
        // The report id is still used when the upload failed, as long as the endpoint itself was
        // obtained.
        val reportId = endpoint?.reportId
        launchBrowser(devEnvId, reportId)
    }

    private fun launchBrowser(devEnvId: String, reportId: String?) {
        val acc = account.value
        if (acc == null) {
            return
        }
        val server = acc.instanceUrl
        val timestamp = getTimestamp()
        // The troubleshoot links exist only with a report id; without one the client line reads
        // "not available" and the host line falls back to the IDE-logs page.
        val toolboxClientLogs = reportId?.let { CodeCanvasUrls.clientTroubleshootLogs(server, it, devEnvId) }
        val hostIDELogs = reportId?.let { CodeCanvasUrls.hostTroubleshootLogs(server, it, devEnvId) }
        val codeCanvasLink = CodeCanvasUrls.ideLogs(server, devEnvId)
        val containerLogs = CodeCanvasUrls.containerLogs(server, devEnvId)
        val devEnvLink = CodeCanvasUrls.devEnvironment(server, devEnvId)
        val toolboxBuild = Build.applicationFullNameVersion
        val os = OS.nameAndVersion
        val osArch = OS.cpuArch
        // trimIndent removes the shared leading indentation, so each field line starts at the left
        // edge.
        val description = """
      Date and time: $timestamp
      CodeCanvas stack url: $server
      Dev environment: $devEnvLink
      Toolbox build: $toolboxBuild, $os, $osArch
      Client and Toolbox logs: ${toolboxClientLogs ?: "not available"}
      Dev environment host logs: ${hostIDELogs ?: codeCanvasLink}
      Container logs: $containerLogs
    """.trimIndent()

        val title = "Report for dev environment $devEnvId from Toolbox"
        val url = youtrackUrl(title, description)
        desktopManager.openUrl(url)
    }

    /**
     * Each query value is form-encoded as UTF-8, so spaces become + and newlines become %0A; URI
     * parses the result before it is turned into a URL.
     */
    private fun youtrackUrl(title: String, description: String): URL {
        val begin = "https://youtrack.jetbrains.com/newIssue"
        val sb = StringBuilder()
        sb.append(begin)
        sb.append("?project=")
            .append(URLEncoder.encode("RDO", StandardCharsets.UTF_8))
        sb.append("&description=")
            .append(URLEncoder.encode(description, StandardCharsets.UTF_8))
        sb.append("&summary=")
            .append(URLEncoder.encode(title, StandardCharsets.UTF_8))
        sb.append("&c=")
            .append(URLEncoder.encode("Type Report", StandardCharsets.UTF_8))
        return URI(sb.toString()).toURL()
    }
}
