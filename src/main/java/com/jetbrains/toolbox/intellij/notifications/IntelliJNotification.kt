/*
 * Contract for a notification to a tool instance: build an optional API message for apiPath, then
 * handle the response.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJNotification {
    val toolInstance: ToolInstance
    val apiPath: String
    fun toApiNotification(): IntelliJApiNotification?
    fun handle(response: IntelliJNotificationApiResponse)
}
