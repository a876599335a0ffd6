package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.DataSource

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Pattern

import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The kernel's DB as Compose's data source: composables read it, and the transactions it sees invalidate them.
 */
class RhizomeDataSource(val dbState: StateFlow<DB>) : DataSource

/**
 * Registers a [RhizomeDataSource] backed by the transactor's db state and keeps it
 * registered until cancelled.
 *
 * [readyFlag] is unlocked AFTER the data source has been registered
 */
suspend fun installRhizomeDataSource(transactor: Transactor, readyFlag: Mutex? = null): Nothing {
  coroutineScope {
    val dbState = MutableStateFlow(transactor.dbState.value)
    launch {
      invalidateDependantsForTransactions(transactor.log) {
        dbState.value = it
      }
    }

    val dataSource = RhizomeDataSource(dbState)
    val dispose = DataSource.register(dataSource)

    try {
      readyFlag?.unlock()
      awaitCancellation()
    }
    finally {
      // Runs in finally, so cancellation always unregisters the data source.
      dispose.dispose()
    }
  }
}

private suspend fun invalidateDependantsForTransactions(
  transactorLog: Flow<SubscriptionEvent>,
  onDbConsumed: (DB) -> Unit,
) {
  transactorLog.collect { log ->
    when (log) {
      is SubscriptionEvent.First -> {}

      is SubscriptionEvent.Next -> {
        // Only Next events with a non-empty novelty invalidate anything. First and Reset only pass
        // their db through.
        if (log.change.novelty.isNotEmpty()) {
          // One change can map to several pattern hashes, and many changes can share one, so the
          // set keeps each hash once.
          val changedPatternHashes = log.change.novelty
            .flatMap { reference ->
              Pattern.patternHashes(reference.eid, reference.attr, reference.value).asIterable()
            }.toSet()

          DataSource.invalidateDependants(changedPatternHashes)
        }
      }

      is SubscriptionEvent.Reset -> {}
    }

    // Runs after invalidation, for every event kind, so the consumer always gets the db that
    // matches the invalidated state.
    onDbConsumed(log.db)
  }
}
