/*
 * Picks the self-update menu icon from the observed update state and tints it with the primary
 * accent blue.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.LocalContentAlpha
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun SelfUpdateMenuIcon(selfUpdates: State<SelfUpdateViewState>) {
  // Reading the State value makes this recompose on change; a downloaded update switches the icon
  // from download to restart.
  val icon = if (selfUpdates.value.updateDownloaded) GatewayImageKeys.restart else GatewayImageKeys.download
  // Takes its alpha from LocalContentAlpha so the icon fades with surrounding content.
  val tint = CrystalPalette.Blues.primaryAccent.current.copy(alpha = LocalContentAlpha.current)
  Icon(
    key = icon,
    tint = tint
  )
}
