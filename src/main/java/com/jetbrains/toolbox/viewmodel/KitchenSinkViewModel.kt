/*
 * Groups one-off UI actions: resetting onboarding in stored settings, opening test popups, windows
 * and dialogs, asking a connected IDE to exit, hiding and reshowing the main window, signing out
 * of the active enterprise account, and running a block on a chosen dispatcher. Every asynchronous
 * action is launched on the injected scope and returns to the caller at once, so cancelling that
 * scope also cancels any pending work. The installed-tools list is derived from the tool manager's
 * state.
 */
package com.jetbrains.toolbox.viewmodel

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.Primordial
import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.tinylog.kotlin.Logger

internal class KitchenSinkViewModel(
  private val windowManager: WindowManager,
  private val storageManager: StorageManager,
  private val popupWindows: PopupWindows,
  private val testWindows: TestWindowsProvider,
  val discoveryService: DiscoveryService,
  private val clientProvider: StationServicesClientProvider,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val scope: CoroutineScope,
  toolManager: ToolViewManager,
) {

  /**
   * Mapped state flow: each emission of the installed state is reduced to its tools list, so
   * collectors see only the list.
   */
  val installedTools: StateFlow<List<InstalledToolViewState>> = toolManager.toolsList().installed.mapState { it.tools }

  fun resetOnboarding() {
    // The update swaps only the onboarding field for Onboarding.Empty and keeps the rest of the
    // stored settings.
    storageManager.storage.update {
      it.copy(
        onboarding = Onboarding.Empty
      )
    }
  }

  fun showBasicPopup() {
    popupWindows.showDummyPopup()
  }

  fun showTestWindow() {
    testWindows.showTestWindow()
  }

  fun showTestDialog() {
    testWindows.showTestDialog()
  }

  fun showIdeProjectPopup(channelId: String) {
    popupWindows.showProjectPopup(channelId)
  }

  fun servicesIdeShutdown(connection: IdeConnection) {
    scope.launch {
      val ide = clientProvider.clientFor(connection)
      // Failures from getting the client or from the request are not caught here.
      ide.request(IdeExitService, IdeExitRequest(true, false, false))
    }
  }

  fun hideAndShowWidget() {
    scope.launch {
      windowManager.hideWindow()
      // The coroutine suspends for three seconds rather than blocking, so the window stays hidden
      // for that long before it is shown again.
      delay(3.toDuration(DurationUnit.SECONDS))
      windowManager.showWindow()
    }
  }

  fun ideServicesSignOut() {
    scope.launch {
      // The account is read once at launch. If it is null, nothing is sent and nothing is logged.
      val account = enterpriseAccountProvider.activeAccount.value
      try {
        account?.let {
          enterpriseAccountProvider.logout(it.id)
        }
      } catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so a cancellation is not logged as a failed
        // sign-out.
        currentCoroutineContext().ensureActive()
        Logger.error(e, "Cannot sign out from IDE Services organization")
      }
    }
  }

  fun queueOnMainThread(block: Runnable) {
    // The block runs later on Dispatchers.Primordial through the scope, and the caller does not
    // wait for it.
    scope.launch(Dispatchers.Primordial) {
      block.run()
    }
  }
}
