/*
 * Shows an info notification each time a refresh that the user asked for finishes successfully,
 * saying how many tool updates are available. The init block launches a coroutine in the supplied
 * scope that watches the refresher's status flow. Because collectLatest is used, a new matching
 * status cancels the previous message while it is still waiting, so quick repeated refreshes end
 * in a single notification.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Notifies the user about available updates after a user-requested refresh.
 */
class UpdatesAvailableNotifier(applicationRefresher: ApplicationsRefresher,
                               toolManager: ToolManager,
                               notifications: Notifications,
                               i18n: I18n,
                               coroutineScope: CoroutineScope) {
  init {
    coroutineScope.launch {
      applicationRefresher.status
        .filter { it is ApplicationsRefreshStatus.FinishedSuccessfully && it.reason == ModelUpdateReason.USER_REQUEST }
        .collectLatest {
          // A newer matching status arriving within this pause cancels it, and no message is shown
          // for the older one.
          delay(500.milliseconds)
          val numberOfToolUpdates = toolManager.model.value.values.count { it.changeOptions.update != null }
          // Only used when no tool has an update, so the message can ask the user to update
          // Toolbox first.
          val toolboxUpdates = toolManager.channelState[WellKnownChannelId.Toolbox]?.value?.changeOptions?.update != null
          val message = if (numberOfToolUpdates > 0) {
            // The count both picks the singular or plural text and fills {0}, e.g. 1 gives the
            // singular text and 3 the plural.
            trn(
              i18n,
              "{0,number,integer} update available",
              "{0,number,integer} updates available",
              numberOfToolUpdates,
              numberOfToolUpdates
            )
          } else if (toolboxUpdates) {
            i18n.tr("No updates available. Please update Toolbox first.")
          } else {
            i18n.tr("No updates available")
          }
          notifications.showInfoMessage(message = message)
        }
    }
  }
}
