/*
 * Contract for app notifications. One pair of methods shows and clears a self-update failure
 * notice with a link. A suspending method shows progress driven by a flow.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.net.URL
import kotlinx.coroutines.flow.Flow

interface NotificationManager {
    fun showSelfUpdateFailNotification(title: LocalizableString, url: URL)

    fun clearSelfUpdateFailNotification()

    /**
     * Suspends while the progress flow is given to the notification. onCancelled is a plain
     * callback the caller supplies for cancellation.
     */
    suspend fun showCWMProgressNotification(
        title: String,
        progress: Flow<ProgressNotification>,
        onCancelled: () -> Unit
    )
}
