/*
 * Shows a hint string as a Text inside a row, taking up the row's remaining width and lining up
 * with its siblings' baselines.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

internal class GatewayProviderViewHintText(private val rowScope: RowScope) {
  @Composable
  operator fun BreakableStringProviderScope.invoke(it: String) {
    // weight and alignByBaseline are RowScope members, so the modifier is built in the stored
    // row's scope; the "Hint" test tag lets tests find this text.
    Text(it, rowScope.let { it1 ->
      it1.run {
        Modifier
          .weight(1.0f)
          .alignByBaseline()
      }
    }.testTag("Hint"))
  }
}
