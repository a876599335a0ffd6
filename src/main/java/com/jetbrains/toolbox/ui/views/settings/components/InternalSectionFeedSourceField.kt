/*
 * Builds the radio group for choosing the tool feed source and sends each new choice to the
 * internal settings model. Which options appear depends on the view state and the build flag. The
 * selected value comes from the model's own state rather than the state parameter. The file and
 * URL options host their own path and URL editors as their content.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

@Composable
fun RowScope.InternalSectionFeedSourceField(
    model: SettingsViewModel.Internal, state: SettingsViewState.Internal
) {
    // List order is display order, and Production is always present and listed first.
    val radios = buildList {
        add(RadioItem(value = ToolFeedSource.PRODUCTION, content = { BasicText("Production") }, description = { }))
        // Comparing with true treats a null flag the same as false, so Staging is hidden until it
        // is known to be allowed.
        if (state.stagingAsFeedSourceAllowed == true) {
            add(RadioItem(value = ToolFeedSource.STAGING, content = { BasicText("Staging") }, description = { }))
        }
        // File and URL sources are only offered in builds that allow changing the feed source
        if (Build.allowChangingFeedSource) {
            // The FeedPathSection and FeedUrlSection editors get both state and model, so they can
            // read and change their own fields.
            add(
                RadioItem(value = ToolFeedSource.FILE,
                    content = { FeedPathSection(state, model) },
                    description = { })
            )
            add(
                RadioItem(value = ToolFeedSource.URL,
                    content = { FeedUrlSection(state, model) },
                    description = { }))
        }
    }

    // If the model's state value or its source is null, Production is shown as selected.
    // remember(model) keeps one callback reference until the model changes.
    RadioButtonGroup(
        items = radios,
        value = model.state.value?.toolFeedSource
            ?: ToolFeedSource.PRODUCTION,
        modifier = Modifier.padding(start = 20.dp),
        onValueChange = remember(model) { model::onToolFeedSourceChange },
    )
}
