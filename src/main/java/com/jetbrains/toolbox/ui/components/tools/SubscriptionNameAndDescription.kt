/*
 * Draws a subscription's name, then its description in the body2 text style and a content color
 * taken from a caller-owned State.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.theme.WithContentColor

internal class SubscriptionNameAndDescription(
  private val subscription: SubscriptionViewState,
  private val descriptionColor: State<Color>,
  private val i18n: I18n
) {
  @Composable
  public operator fun invoke(columnScope: ColumnScope) {
    Text(subscription.name)
    // Reading the State's value during composition makes a color change recompose this block.
    val color: Color = descriptionColor.value
    WithContentColor(color, LocalTextStyle provides MaterialTheme.typography.body2) {
      // A new SubscriptionDescription is built on every composition and invoked at once, so it
      // inherits the color and text style set just above.
      SubscriptionDescription(subscription, i18n)()
    }
  }
}
