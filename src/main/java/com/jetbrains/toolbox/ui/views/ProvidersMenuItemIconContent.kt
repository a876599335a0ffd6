/*
 * Draws a provider menu item's icon as composable lambda content, from the held image key. The
 * body runs unless $changed marks no change while the composer is skipping.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

internal class ProvidersMenuItemIconContent(
  private val icon: ImageKey,
) : (Composer, Int) -> Unit {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C190@9089L6,190@9036L70:Main.kt#ikvrdg")
    if (((`$changed` and 0x3) != 2 || !`$composer`.skipping)) {
      if (isTraceInProgress()) traceEventStart(
        -1716413986,
        `$changed`,
        -1,
        "com.jetbrains.toolbox.ui.views.ProvidersMenuItem.<anonymous>.<anonymous> (Main.kt:190)"
      )
      // Sized at two units and tinted with the current MaterialTheme onSurface colour, so the tint
      // follows the active theme.
      Icon(
        icon = icon,
        size = 2.unit,
        tint = MaterialTheme.colors.onSurface,
        `$composer` = `$composer`,
        `$changed` = 0,
        `$default` = 106
      )
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
