/*
 * Holds notification state as flows for a UI to observe: a single self-update warning and a list
 * of Code With Me progress entries. The warning's dismiss callback clears it again. Each progress
 * call adds an entry under a fresh UUID and suspends until its progress flow emits Finished. It
 * then removes that entry, even on cancellation or error. Localized text comes from the i18n
 * flow's current value at the moment each item is built.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import org.tinylog.kotlin.Logger
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

class NotificationManagerImpl(private val i18n: StateFlow<I18n>, private val scope: CoroutineScope) : NotificationManager {

    /**
     * Only one warning is kept, and showing another replaces the previous one; null means no
     * warning is shown.
     */
    val warning = MutableStateFlow<SimpleNotification?>(null)

    /**
     * Entries keep insertion order, and the UUID lets each suspended call remove only its own
     * entry.
     */
    val clientProgressList = MutableStateFlow<List<Pair<UUID, CWMNotification>>>(emptyList())

    override fun showSelfUpdateFailNotification(
        text: LocalizableString,
        downloadLink: URL,
    ) {
        Logger.info("Showing warning notification for self update failure")
        val notification = object : SimpleNotification {
            override val text: LocalizableString = text

            override val link: URL = downloadLink

            override fun onDismiss() = clearSelfUpdateFailNotification()
        }
        warning.value = notification
    }

    override fun clearSelfUpdateFailNotification() {
        warning.value = null
    }

    override suspend fun showCWMProgressNotification(
        toolNameWithVersion: String,
        progress: Flow<ProgressNotification>,
        onCancel: () -> Unit
    ) {
        Logger.info("Showing progress notification for $toolNameWithVersion")
        val id = UUID.randomUUID()
        // This mapped flow is lazy and runs only when a collector reads it from the entry; it
        // turns each InProgress item into a display item and drops Finished ones.
        val progressItem = progress.mapNotNull { notification ->
            when (notification) {
                is ProgressNotification.InProgress -> {
                    Logger.debug("Received InProgress item for $toolNameWithVersion")
                    // An empty localized title leaves the status as the tool name alone; a title
                    // of "Downloading" gives the tool name, a middle dot, then "Downloading".
                    val status = notification.title.localize(i18n.value).let {
                        if (it.isEmpty()) toolNameWithVersion else "$toolNameWithVersion \u00b7 $it"
                    }
                    val title = i18n.value.tr("Starting Code With Me session\u2026")
                    val progressModel = notification.progress?.let { ActionProgressViewModelImpl(it, i18n) }
                    CWMNotification.ProgressItem(
                        title, status, progressModel, notification.isCancelable
                    )
                }

                is ProgressNotification.Finished -> null
            }
        }
        // update applies the change atomically, so concurrent calls that add or remove entries do
        // not lose each other's writes.
        clientProgressList.update { it + (id to CWMNotification(progressItem, onCancel)) }
        try {
            // Suspends until the progress flow reports that the session has finished
            progress.takeWhile { it !is ProgressNotification.Finished }.collect()
            Logger.info("Finished progress notification for $toolNameWithVersion")
        } finally {
            // This runs on normal completion, cancellation or an exception, so no stale entry is
            // left in the list.
            clientProgressList.update { progress -> progress.filterNot { it.first == id } }
        }
    }

    companion object {
        /**
         * Pairs the display flow with the cancel callback supplied by the caller.
         */
        data class CWMNotification(val progressFlow: Flow<ProgressItem>, val onCancel: () -> Unit) {

            data class ProgressItem(
                val header: String,
                val title: String,
                val progress: ActionProgressViewModel?,
                private val isCancelable: Boolean,
            )
        }
    }
}
