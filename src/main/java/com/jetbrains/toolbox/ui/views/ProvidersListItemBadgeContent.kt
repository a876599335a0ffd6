/*
 * Draws a provider's icon in the providers list, adding a notification badge only when an update
 * is available and the notification type is IconBadge. The badged path wraps
 * ProvidersListItemIconContent inside WithBadge. The plain path calls ProvidersListItemIcon
 * directly, so both paths draw the same icon.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

internal class ProvidersListItemBadgeContent(
  private val updateAvailable: Boolean,
  private val updateNotificationType: ProviderUpdateNotification,
  private val provider: ProviderSelectorViewState,
) : (Composer, Int) -> Unit {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C:Main.kt#ikvrdg")
    if (((`$changed` and 0x3) != 2 || !`$composer`.skipping)) {
      if (isTraceInProgress()) traceEventStart(
        312209407,
        `$changed`,
        -1,
        "com.jetbrains.toolbox.ui.views.ProvidersListItem.<anonymous>.<anonymous> (Main.kt:245)"
      )
      // Both conditions are needed; for example an available update with any other notification
      // type still shows the plain icon.
      if (updateAvailable && updateNotificationType == ProviderUpdateNotification.IconBadge) {
        `$composer`.startReplaceGroup(-1868618137)
        sourceInformation(`$composer`, "250@10745L53,246@10596L202")
        WithBadge(
          badge = Badge.Notification,
          size = DefaultBadgeSize,
          alignment = BadgeAlignment.TopEnd,
          content = rememberComposableLambda(
            2061989606,
            true,
            ProvidersListItemIconContent(provider),
            `$composer`,
            54
          ),
          `$composer` = `$composer`,
          `$changed` = 1597830,
          `$default` = 42
        )
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(-1868399246)
        sourceInformation(`$composer`, "254@10822L31")
        ProvidersListItemIcon(
          provider = provider,
          `$composer` = `$composer`,
          `$changed` = 0,
          `$default` = 0x2
        )
        `$composer`.endReplaceGroup()
      }
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
