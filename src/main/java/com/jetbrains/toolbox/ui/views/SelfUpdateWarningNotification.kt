/*
 * Shows notifications held by the notification manager taken from the composition local. The
 * warning composable collects the manager's warning state and keeps the last non-null warning. It
 * sets DynamicErrorMessage's visibility from whether the current warning is null. The list
 * composable collects the client progress list and, for each entry, collects that entry's own
 * progress flow, drawing a progress message once the flow has a non-null value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import org.jetbrains.crystal.Link
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.components.DynamicErrorMessage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNotificationManager
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun ColumnScope.SelfUpdateWarningNotification(notificationModifier: Modifier = Modifier) {
    val i18n = LocalI18n.current
    // The cast needs the provided manager to be a NotificationManagerImpl; any other type throws a
    // ClassCastException.
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    val notificationState = notificationManager.warning.collectAsState()
    // Holds the last non-null warning so its content stays visible while the message hides.
    val warningCopy = remember { mutableStateOf(notificationState.value) }
    val hideNotification = notificationState.value == null

    // Reruns each time the warning changes and skips null values, so the copy keeps the old
    // warning; for example, warning A then null gives visible false while A still renders.
    LaunchedEffect(notificationState.value) {
        if (notificationState.value != null) {
            warningCopy.value = notificationState.value
        }
    }

    DynamicErrorMessage(
        visible = hideNotification.not(),
        modifier = notificationModifier,
    ) {
        // Null only until the first warning arrives; until then nothing is drawn inside the
        // message.
        warningCopy.value?.let { warning ->
            VerticalZebra(
                spacing = 1.unit,
            ) {
                SelfUpdateWarningNotificationContent(warning, i18n)
            }
        }
    }
}

@Composable
internal fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    val notificationList = notificationManager.clientProgressList.collectAsState()

    // Only the second element of each pair is used.
    notificationList.value.forEach { notification ->
        val cwmNotification = notification.second
        // Starts at null, so an entry whose flow has not emitted yet draws nothing.
        val progressState = cwmNotification.progressFlow.collectAsState(null)
        progressState.value?.run {
            CwmProgressMessage(
                item = this,
                modifier = notificationModifier,
                onCancel = cwmNotification.onCancel,
            )
        }
    }
}

/**
 * The self-update failure: its text, a link to download the update by hand when there is one, and
 * a dismiss link.
 */
@Composable
private fun SelfUpdateWarningNotificationContent(warning: SimpleNotification, i18n: I18n) {
    MessageTextAndActions(warning.text.localize(i18n)) {
        warning.link?.let { link -> Link(i18n.tr("Download"), url = link.toString(), external = true) }
        Link(i18n.tr("Dismiss"), onClick = warning::onDismiss)
    }
}
