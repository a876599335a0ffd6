/*
 * Logs each snackbar outcome as a UI notifications counter event, tagged with the notification
 * type it came from.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationResultCollector(
  private val statisticsManager: StatisticsManagerImpl
) : FlowCollector<Pair<FusEnums.NotificationType, SnackbarResult>> {
  override suspend fun emit(value: Pair<FusEnums.NotificationType, SnackbarResult>) {
    val (notificationType, result) = value
    statisticsManager.logger.log(
      Fus.Counters.UI.notifications, when (result) {
        SnackbarResult.PrimaryAction -> FusEnums.UIAction.OK
        SnackbarResult.SecondaryAction -> FusEnums.UIAction.CANCEL
        SnackbarResult.NoAction -> FusEnums.UIAction.CLOSE
      }, FusEnums.UIGenerator.MOUSE, notificationType
    )
  }
}
