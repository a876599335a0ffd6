/*
 * Wires SnackbarManagerImpl to a WindowSnackbarPresenter over a bare SnackbarHostState, then
 * drives the host as a user would. showSnackbar runs in a coroutine started with async and
 * suspends until the host's current snackbar is dismissed or acted on. Header and body reach the
 * host as one message, and the action and dismiss labels as one action label, each pair joined by
 * a bar.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.i18n.Abracadabra
import com.jetbrains.toolbox.ui.SnackbarEventsConsumer
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Snackbars: one shown through the app's snackbar manager reaches the window's snackbar host
 * with its header and body, its action and dismiss labels and its own duration; its action and its
 * dismissal answer the caller apart.
 */
class SnackbarTest {
    private val manager = SnackbarManagerImpl(Abracadabra())
    private val host = SnackbarHostState()

    init {
        val presenter = WindowSnackbarPresenter(host)
        // Subscribing in init puts the presenter in place before any test calls showSnackbar.
        manager.subscribe(SnackbarEventsConsumer(presenter::showSnackbar, presenter::dismissSnackbar))
    }

    /**
     * Polls every 10 ms for the host's current snackbar and fails with a timeout after 5 seconds
     * if none appears.
     */
    private suspend fun shown(): SnackbarData = withTimeout(5_000) {
        while (host.currentSnackbarData == null) delay(10)
        host.currentSnackbarData!!
    }

    @Test
    fun `a snackbar shows its texts and labels for its duration, and each button gives its result`() = runBlocking {
        val info = SnackbarInfo(
            header = "Update Error", body = "Cannot connect", actionLabel = "Try again", dismissLabel = "Cancel",
            duration = InAppNotificationDuration.Long, id = "update error",
        )
        val dismissed = async { manager.showSnackbar(info) }
        val data = shown()
        assertEquals("Update Error|Cannot connect", data.message)
        assertEquals("Try again|Cancel", data.actionLabel)
        assertEquals(SnackbarDuration.Long, data.duration)
        // Dismissing the host's data answers the waiting caller with SecondaryAction;
        // performAction further down answers with PrimaryAction.
        data.dismiss()
        assertEquals(SnackbarResult.SecondaryAction, dismissed.await())

        val acted = async { manager.showSnackbar(info) }
        shown().performAction()
        assertEquals(SnackbarResult.PrimaryAction, acted.await())
        assertFalse(manager.activeSnackbarExists.value)
    }
}
