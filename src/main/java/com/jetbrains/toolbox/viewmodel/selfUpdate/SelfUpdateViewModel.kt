/*
 * Defines the self-update contract: callers observe state for what to display and call update(),
 * whose UpdateResult tells whether an update started or why it did not.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate

import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

interface SelfUpdateViewModel {
  val state: StateFlow<SelfUpdateViewState>

  val whatsNewInCurrentBuild: WhatsNew?

  fun update(forceUpdate: Boolean): UpdateResult

  fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption)

  enum class UpdateResult {
    Started,
    HasBlockers,
    NoUpdateAvailable,
    AlreadyRunning
  }
}
