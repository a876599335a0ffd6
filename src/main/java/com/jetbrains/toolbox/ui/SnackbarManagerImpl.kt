/*
 * Tracks which snackbars are in flight and hands each one to a subscribed consumer, suspending
 * until that consumer returns a result. showSnackbar registers the ID under the mutex, waits on
 * consumersFlow for a consumer, then unregisters the ID and publishes the result to results when
 * the info carries a notification type. closeSnackbar unregisters the ID and asks every consumer
 * to dismiss it. The ID set and the close times of competing snackbars are only touched while
 * holding the mutex, and activeSnackbarExists mirrors whether that set is non-empty.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider
import com.jetbrains.toolbox.ui.window.SnackbarItemsSubscription
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class SnackbarManagerImpl(
    override val i18n: I18n,
) : SnackbarManager, SnackbarItemsProvider {
    companion object {
        // A competing snackbar requested again within this period after it was closed
        // is considered to have come too quickly and is ignored
        private val ignoreCompetingSnackbarDuration = 3.seconds
    }

    private val mutex = Mutex()
    private val snackbarIds = mutableSetOf<String>()
    /**
     * Entries are overwritten on each clear and never removed.
     */
    private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()

    private val _activeSnackbarExists = MutableStateFlow(false)
    override val activeSnackbarExists: StateFlow<Boolean> = _activeSnackbarExists

    private val consumersFlow = MutableStateFlow<List<SnackbarEventsConsumer>>(emptyList())

    private val _results = MutableSharedFlow<Pair<FusEnums.NotificationType, SnackbarResult>>()
    val results: Flow<Pair<FusEnums.NotificationType, SnackbarResult>> = _results.asSharedFlow()

    override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
        mutex.withLock {
            if (snackbarIds.contains(info.id)) {
                Logger.debug(
                    "Snackbar with ID=${info.id} is already queued, ignoring the duplicate"
                )
                return SnackbarResult.NoAction
            } else if (info.competing &&
                competingSnackbarIdsToCloseTimes.containsKey(info.id) &&
                (competingSnackbarIdsToCloseTimes.getValue(info.id) + ignoreCompetingSnackbarDuration) >= Clock.System.now()
            ) {
                Logger.debug(
                    "Snackbar with ID=${info.id} has just been shown, ignoring the duplicate"
                )
                return SnackbarResult.NoAction
            }

            snackbarIds.add(info.id)
            _activeSnackbarExists.value = snackbarIds.isNotEmpty()
        }

        // The ID is cleared on failure too, cancellation included, so a later request with the
        // same ID is not rejected as a duplicate forever; the error is then rethrown.
        val result = try {
            doShowSnackbar(info)
        } catch (t: Throwable) {
            mutex.withLock {
                clearSnackbar(info)
            }
            throw t
        }

        mutex.withLock {
            clearSnackbar(info)
        }

        info.notificationType?.let { type ->
            _results.emit(type to result)
        }
        return result
    }

    private suspend fun doShowSnackbar(info: SnackbarInfo): SnackbarResult {
        // With no subscribers the empty list emits nothing, so this suspends until a consumer
        // subscribes; first() then takes the earliest consumer in the list.
        return consumersFlow
            .transformLatest { consumers -> emitAll(consumers.asFlow()) }
            .first()
            .showSnackbar(info)
    }

    /**
     * The subscription's action removes the consumer, and the consumer is added only once that
     * subscription exists.
     */
    override fun subscribe(consumer: SnackbarEventsConsumer) =
        SnackbarItemsSubscription {
            consumersFlow.value -= consumer
        }.also {
            consumersFlow.value += consumer
        }

    override suspend fun closeSnackbar(info: SnackbarInfo) {
        // An unknown or already-cleared ID is skipped, so consumers are not asked to dismiss it
        // twice.
        mutex.withLock {
            if (snackbarIds.contains(info.id)) {
                clearSnackbar(info)
                consumersFlow.value.forEach { consumer ->
                    consumer.dismissSnackbar(info)
                }
            }
        }
    }

    private fun clearSnackbar(info: SnackbarInfo) {
        Logger.debug("Closing a snackbar with ID=${info.id}")

        // Both the normal finish and closeSnackbar pass through here, so the suppression window
        // starts at the latest clear.
        if (info.competing) {
            competingSnackbarIdsToCloseTimes[info.id] = Clock.System.now()
        }

        snackbarIds.remove(info.id)
        _activeSnackbarExists.value = snackbarIds.isNotEmpty()
    }
}
