package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState

/**
 * Anchor content of the providers selector. It shows either the recents item or the selected
 * provider.
 */
internal class ProvidersSelectorAnchorContent(
  private val selectedProvider: ProviderSelectorViewState?,
  private val anyProviderUpdateAvailable: Boolean,
) : (RowScope, Composer, Int) -> Unit {
  override fun invoke(
    selectAnchor: RowScope,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C:Main.kt#ikvrdg")
    // The body is skipped only when the bits under mask 0x11 equal 16 and the composer allows
    // skipping. Any other value recomposes.
    if (((`$changed` and 0x11) != 16 || !`$composer`.skipping)) {
      if (isTraceInProgress()) traceEventStart(
        -2076039256,
        `$changed`,
        -1,
        "com.jetbrains.toolbox.ui.views.ProvidersSelector.<anonymous>.<anonymous> (Main.kt:371)"
      )
      // Copying into a local lets the null check smart-cast it for the call below.
      val provider = selectedProvider
      // No selected provider means the anchor shows the recents menu item.
      if (provider == null) {
        `$composer`.startReplaceGroup(2086070073)
        sourceInformation(`$composer`, "373@14376L17")
        RecentsMenuItem(`$composer` = `$composer`, `$changed` = 0)
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(2086071359)
        sourceInformation(`$composer`, "375@14413L119")
        // The anchor always uses IconBadge. Whether a badge appears depends only on
        // anyProviderUpdateAvailable.
        ProvidersListItem(
          provider = provider,
          updateNotificationType = ProviderUpdateNotification.IconBadge,
          anyUpdateAvailable = anyProviderUpdateAvailable,
          `$composer` = `$composer`,
          `$changed` = 0x30,
          `$default` = 0x4
        )
        `$composer`.endReplaceGroup()
      }
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
