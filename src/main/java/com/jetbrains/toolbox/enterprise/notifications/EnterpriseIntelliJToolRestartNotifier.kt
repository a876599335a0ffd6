/*
 * Sends a running IDE a restart notification about enterprise tool updates and turns the IDE's
 * reply into a result the caller can act on. notifyOfRestartNecessity first checks that the tool
 * is running and reads the IDE's local address from its default vmoptions. It then posts a JSON
 * payload to the `tbe-restart-notification` endpoint, or to `restart-notification` if the first
 * gets no usable answer. Finally it checks the HTTP status, decodes the JSON body and maps it to
 * one IntelliJToolResponse case.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.EnterpriseRestartNotificationPayload
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Closed
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Killed
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.NotRunning
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier.IntelliJToolResponse.Skipped
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.intellij.notifications.IntelliJApiNotification
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotificationApiResponse
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Response
import org.tinylog.kotlin.Logger

class EnterpriseIntelliJToolRestartNotifier(
    private val intellijAddressParser: IntelliJLocalAddressInfoProvider,
    private val httpUtilsConnector: HttpUtilsConnector,
    private val toolRunningStatusChecker: ToolRunningStatusChecker,
    private val notificationPayloadComposer: EnterpriseRestartNotificationPayloadComposer,
) {
    /**
     * Possible results of a notification attempt. isClosed tests the type because Closed carries a
     * pid, so there can be many distinct values, while isSkipped compares against the single
     * Skipped object.
     */
    sealed interface IntelliJToolResponse {
        fun isClosed(): Boolean = this is Closed

        fun isSkipped(): Boolean = this == Skipped


        data object NotRunning : IntelliJToolResponse
        data object Skipped : IntelliJToolResponse
        data object Killed : IntelliJToolResponse
        data class Closed(val pid: Long) : IntelliJToolResponse
    }

    suspend fun notifyOfRestartNecessity(
        toolInstance: ToolInstance,
        updates: EnterpriseToolUpdates,
    ): IntelliJToolResponse {
        // Stops early so no HTTP request goes to a tool that isn't running. Without vmoptions
        // address info the result is also NotRunning.
        if (!toolRunningStatusChecker.isRunning(toolInstance)) {
            Logger.info { "Tool is not running ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}. Cannot send restart notification." }
            return NotRunning
        }
        val ideAddressInfo = intellijAddressParser.fromDefaultVmoptions(toolInstance) ?: return NotRunning
        val ideUrl = ideAddressInfo.baseUrl


        // Fall back to the legacy endpoint when the IDE does not support the modern one
        val response = sendModernNotification(
            toolInstance = toolInstance,
            address = ideAddressInfo,
            updates = updates,
        ) ?: sendOldNotification(
            toolInstance = toolInstance,
            address = ideAddressInfo,
            updates = updates,
        ) ?: return NotRunning

        // Only a 200 reply with a body is decoded. Any other reply, such as a 500, has its body
        // closed so the connection is released, and yields Skipped.
        if (response.code != 200 || response.body == null) {
            response.body?.close()
            Logger.warn("IDE ${toolInstance.channel.installationDirectory} has returned an invalid response. Response code=${response.code}")
            return Skipped
        }
        // A null from handleResponse, because the body was unreadable or not valid JSON, is
        // reported as Killed.
        val notificationResponse = handleResponse(response, toolInstance, ideUrl) ?: return Killed
        // Only the status "accepted" gives Closed with the pid the IDE returned. Every other
        // status gives Skipped.
        return if (notificationResponse.status == "accepted") {
            Closed(notificationResponse.pid)
        } else Skipped
    }

    private suspend fun sendModernNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates,
    ): Response? {
        val notificationPayload = notificationPayloadComposer.composeNotificationPayload(updates)
        val data = httpUtilsConnector.json.encodeToString(EnterpriseRestartNotificationPayload.serializer(), notificationPayload)

        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `tbe-restart-notification`")
        val response = httpUtilsConnector.connect(path = "tbe-restart-notification", body = data, address = address)
        // A 404 means the IDE lacks this endpoint. The response is closed because it is thrown
        // away, and returning null makes the caller try the legacy endpoint. A null from connect
        // is passed through unchanged and also triggers that fallback.
        if (response?.code == 404) {
            response.close()
            Logger.info("${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} doesn't support `tbe-restart-notification` endpoint")
            return null
        }
        return response
    }

    private suspend fun sendOldNotification(
        toolInstance: ToolInstance,
        address: IntelliJLocalAddressInfo,
        updates: EnterpriseToolUpdates,
    ): Response? {
        // Unlike the modern payload, the legacy payload is built from the tool instance as well as
        // the updates.
        val notificationPayload = notificationPayloadComposer.composeOldNotificationPayload(toolInstance, updates)
        val data = httpUtilsConnector.json.encodeToString(IntelliJApiNotification.serializer(), notificationPayload)
        Logger.info("Notifying `${toolInstance.channel.installationDirectory}` running at `${address.baseUrl}` via `restart-notification`")
        return httpUtilsConnector.connect(path = "restart-notification", body = data, address = address)
    }

    private suspend fun handleResponse(response: Response, toolInstance: ToolInstance, ideUrl: String): IntelliJNotificationApiResponse? {
        return try {
            // `use` closes the body source after reading. A missing body returns null, which the
            // caller treats as Killed.
            val responseString = response.body?.source()?.use {
                httpUtilsConnector.readResponseString(it)
            } ?: return null
            val updateNotificationResponse =
                httpUtilsConnector.json.decodeFromString(IntelliJNotificationApiResponse.serializer(), responseString)
            Logger.debug("IDE ${toolInstance.channel.installationDirectory} server notification triggered from $ideUrl: $updateNotificationResponse")
            updateNotificationResponse
        } catch (ex: Exception) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of logging it
            // and returning null. Only real read or decode failures become null.
            currentCoroutineContext().ensureActive()
            Logger.info("IDE ${toolInstance.channel.installationDirectory} server connection to $ideUrl cancelled: $ex")
            null
        }
    }
}
