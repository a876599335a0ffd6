package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

internal class IntelliJNotifierImpl(
    private val intelliJResponseManager: IntelliJResponseManager,
    private val toolRunningStatusChecker: ToolRunningStatusChecker
) : IntelliJNotifier {

    override suspend fun showNotification(notification: IntelliJNotification) {
        try {
            if (!toolRunningStatusChecker.isRunning(notification.toolInstance))
                // do not send notifications for non-running IDEs
                return

            // A null notification has nothing to send; a null reply means there is nothing to
            // handle, so handle is skipped.
            intelliJResponseManager.postNotificationToIntelliJServer(
                notification.toolInstance,
                notification.apiPath,
                notification.toApiNotification() ?: return
            )?.let {
                notification.handle(it)
            }
        } catch (e: Exception) {
            // Rethrows if this coroutine was cancelled, so cancellation propagates instead of
            // being logged as a failed notification.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to complete IDE notification")
        }
    }
}
