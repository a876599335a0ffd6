/*
 * Radio group reusing the caller's label flow as is, while creating its own mutable selection flow
 * seeded from selectedIndex, so the selection can still change.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class RadioButtonGroupFieldImmutable(
    labelsState: StateFlow<List<LocalizableString>>,
    selectedIndex: Int
) : RadioButtonGroupField() {
    override val labelsState: StateFlow<List<LocalizableString>> = labelsState
    override val selectedIndexState: MutableStateFlow<Int> = MutableStateFlow(selectedIndex)
}
