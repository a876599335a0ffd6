/*
 * Returns a row-scoped composable with a text input for a millisecond duration, kept in local
 * state and seeded from duration. Only edited text that parses as an Int is sent to the model as a
 * Duration, and text that does not parse marks the field as erroneous.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.jetbrains.crystal.Input

internal fun internalSectionMinimumAnimationTimeField(
    model: SettingsViewModel.Internal,
    duration: Duration,
): @Composable RowScope.() -> Unit = {
    val state = remember {
        // Unkeyed, so a later duration does not reset the text; 1.5 seconds starts as "1500".
        mutableStateOf(TextFieldValue(text = duration.inWholeMilliseconds.toString()))
    }

    Input(
        value = state.value,
        onValueChange = remember(model) {
            { it: TextFieldValue ->
                // Only push parseable values that actually differ from the current text
                if (it.text != state.value.text) {
                    it.text.toIntOrNull()?.let { value ->
                        model.onNewEnvironmentFormBusyExtensionTimeChange(value.toDuration(DurationUnit.MILLISECONDS))
                    }
                }
                // Stored even if unparseable, so typing can continue while isError flags it.
                state.value = it
            }
        },
        label = "New environment form minimum animation time (ms)",
        isError = state.value.text.toIntOrNull() == null
    )
}
