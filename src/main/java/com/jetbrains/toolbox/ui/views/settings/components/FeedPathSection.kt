/*
 * Shows a feed-path label and, only while the feed source is FILE, a fading text input for that
 * path. The input keeps its own TextFieldValue seeded from state.toolFeedPath, passes each text
 * change to the model, and flags an error when non-blank text ends in neither ".feed" nor
 * ".xz.signed".
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun FeedPathSection(
  state: SettingsViewState.Internal,
  model: SettingsViewModel.Internal,
) {
  Text(text = "Path pointing to a feed file (.feed or .feed.xz.signed)", color = LocalContentColor.current)
  FastFadeInOut(
    visible = state.toolFeedSource == ToolFeedSource.FILE
  ) {
    // The field is seeded once, when it is first remembered. A null path starts it empty, and
    // later changes to state.toolFeedPath do not reset it.
    var path by remember { mutableStateOf(TextFieldValue(state.toolFeedPath ?: "")) }

    // By the error check, "a.feed" and "a.feed.xz.signed" pass, "a.xz" fails, and blank text never
    // shows an error.
    Input(
      value = path,
      modifier = Modifier.padding(top = 2.5.unit),
      onValueChange = remember(model) {
        {
          // Only notify the model when the text itself changed, not just the selection
          if (it.text != path.text) {
            model.onToolFeedPathChange(it.text)
          }
          // The whole value is kept, selection included, so cursor moves stick even when the model
          // is not called.
          path = it
        }
      },
      isError = path.text.isNotBlank() && !path.text.endsWith(
        ".feed"
      ) && !path.text.endsWith(".xz.signed"),
    )
  }
}
