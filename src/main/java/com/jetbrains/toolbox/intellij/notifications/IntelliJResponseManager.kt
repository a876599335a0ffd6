/*
 * Contract for reaching an IDE by HTTP through an OkHttpClient: one call posts a notification to
 * an API path, the other reads from one. A null result means no reply to handle; either call may
 * throw TooManyRequestsException.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance
import okhttp3.OkHttpClient

interface IntelliJResponseManager {
    val httpClient: OkHttpClient

    @Throws(TooManyRequestsException::class)
    suspend fun postNotificationToIntelliJServer(
        toolInstance: ToolInstance,
        apiPath: String,
        apiNotification: IntelliJApiNotification
    ): IntelliJNotificationApiResponse?

    @Throws(TooManyRequestsException::class)
    suspend fun getDataFromIntelliJServer(
        toolInstance: ToolInstance,
        apiPath: String,
        testIdeConnection: IdeConnection? = null
    ): IntelliJNotificationApiResponse?

    class TooManyRequestsException : Exception("Too Many Requests")
}
