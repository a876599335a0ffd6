/*
 * A composable clear button for a search field that reports an empty TextFieldValue through the
 * given callback when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.gateway.images.GatewayImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit

internal class ClearSearchIcon(
  private val placeholderColor: Color,
  private val onValueChange: (TextFieldValue) -> Unit
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    IconButton(
      key = GatewayImageKeys.add,
      modifier = Modifier.rotate(45f),
      size = 2.unit,
      imageSize = 1.75.unit,
      contentDescription = "Clear",
      tint = placeholderColor,
      onClick =
        remember(onValueChange) {
          {
            // The enclosing remember rebuilds this click lambda only when onValueChange changes.
            onValueChange(TextFieldValue(""))
          }
        }
    )
  }
}
