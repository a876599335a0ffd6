/*
 * Starts four background collectors on construction, and each one turns a change in app state into
 * a refresh request to the shared applications refresher. Settings drive a periodic refresh. Auth
 * events and active account changes trigger login or logout refreshes and update storage. Window
 * visibility triggers a refresh when the window is shown and delayed full collections when it is
 * hidden.
 */
package com.jetbrains.toolbox

import com.jetbrains.JBR
import com.jetbrains.toolbox.BackgroundTaskScheduler.TaskSchedule
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.window.WindowState
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * The class has no members, so construction alone starts the work, and collectors launched into
 * the given scope run until that scope is cancelled.
 */
class ApplicationManagerImpl(
  storageManager: StorageManager,
  backgroundTaskScheduler: BackgroundTaskScheduler,
  accountManager: AccountManager,
  applicationRefresher: ApplicationsRefresher,
  vmOptionsSynchronizer: VmOptionsSynchronizer,
  windowManager: WindowManager,
  settings: StateFlow<SelfSettings>,
  coroutineScope: CoroutineScope,
) {

  init {
    coroutineScope.launch {
      // collectLatest cancels the previous refresh loop when the interval setting changes, so only
      // one loop runs, and each new interval requests a refresh at once.
      settings.map { it.internal.feedRefreshInterval }.collectLatest { refreshPeriod ->
        applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
        // With a 30-minute interval, the strict schedule uses 30 minutes and the relaxed one spans
        // 30 to 60 minutes.
        backgroundTaskScheduler.runRepeatingTask(
          TaskSchedule.Strict(refreshPeriod),
          TaskSchedule.Relaxed(refreshPeriod, refreshPeriod * 2),
          refreshPeriod
        ) {
          applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.SCHEDULED_UPDATE)
        }
      }
    }
    // Each sign-in, sign-out or refused token of any account provider refreshes the feed.
    coroutineScope.launch(SupervisorJob() + Dispatchers.IO + CoroutineName("ApplicationManager.authEvent")) {
      accountManager.authEvent.collect { event ->
          Logger.info { "Login status has changed to: ${event::class.simpleName}." }
          if (event is AuthEvent.LoggedIn) {
            storageManager.storage.update { it.copy() }
            applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
          } else if (event is AuthEvent.LoggedOut || event is AuthEvent.Rejected) {
            storageManager.storage.update { it.copy() }
            applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_OUT)
          }
      }
    }

    coroutineScope.launch {
      windowManager.windowState.collectLatest {
        when {
          it == WindowState.Shown -> {
            Logger.info("Refreshing feed on window open")
            applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
            // VM options are synchronized after the refresh is requested, on every show.
            vmOptionsSynchronizer.synchronize()
          }

          else -> {
            // collectLatest cancels these delays if the window is shown again. The full
            // collections therefore run only while it stays hidden: 10 seconds after hiding, then
            // 10 minutes later, where the runtime offers them (other runtimes give no system utils).
            delay(10.seconds)
            JBR.getSystemUtils()?.fullGC()
            delay(10.minutes)
            JBR.getSystemUtils()?.fullGC()
          }
        }
      }
    }

    coroutineScope.launch {
      // Folding from null makes the first emitted account count as a change. An account already
      // active at start triggers a reset and refresh, while an initial null does not, since both
      // ids are then null.
      accountManager.jba.activeAccount.runningFold(null) { old: JetBrainsAccount?, account: JetBrainsAccount? ->
        if (old?.id != account?.id) {
          // The stored last feed update time is zeroed whenever the account id changes, including
          // on sign-out to null.
          storageManager.storage.update { it.copy(lastFeedUpdateTimestamp = 0L) }
          applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
        }
        // The new account becomes the old one for the next comparison.
        account
      }.collect()
    }
  }
}
