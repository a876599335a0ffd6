/*
 * Draws a provider's list icon as the content passed into the notification badge, calling
 * ProvidersListItemIcon for the held provider. The body runs unless $changed marks no change while
 * the composer is skipping.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

internal class ProvidersListItemIconContent(
  private val provider: ProviderSelectorViewState,
) : (Composer, Int) -> Unit {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C251@10757L31:Main.kt#ikvrdg")
    if (((`$changed` and 0x3) != 2 || !`$composer`.skipping)) {
      if (isTraceInProgress()) traceEventStart(
        2061989606,
        `$changed`,
        -1,
        "com.jetbrains.toolbox.ui.views.ProvidersListItem.<anonymous>.<anonymous>.<anonymous> (Main.kt:251)"
      )
      // Uses the same arguments as the unbadged icon call, so the icon looks the same with or
      // without the badge.
      ProvidersListItemIcon(
        provider = provider,
        `$composer` = `$composer`,
        `$changed` = 0,
        `$default` = 0x2
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
