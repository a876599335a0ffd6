/*
 * Draws a hint's environment icon as a small, fixed-size tile that is always shown with a
 * disconnected status.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageData
import com.jetbrains.toolbox.platform.ui.images.image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.geometry.unit

internal class GatewayProviderViewEnvironmentIcon(private val icon: ImageData, private val hint: EnvironmentHintViewState) {
  @Composable
  operator fun invoke() {
    // The image comes from the stored ImageData with the hint's id, and the status is Disconnected
    // whatever the hint holds; the tile is 2 units square with a 0.75-unit icon and 0.25-unit
    // corners.
    EnvironmentIcon(
      icon = icon.image(hint.id),
      connectionStatus = ConnectionStatus.Disconnected,
      modifier = Modifier.size(2.unit),
      iconSize = 0.75.unit,
      corderRadius = 0.25.unit
    )
  }
}
