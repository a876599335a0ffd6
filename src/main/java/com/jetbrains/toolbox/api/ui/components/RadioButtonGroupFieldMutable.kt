/*
 * Radio group owning mutable flows for both the labels and the selected index, each seeded from
 * the constructor, so either can be replaced later.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

class RadioButtonGroupFieldMutable(
    labels: List<LocalizableString>,
    selectedIndex: Int
) : RadioButtonGroupField() {
    override val labelsState: MutableStateFlow<List<LocalizableString>> = MutableStateFlow(labels)
    override val selectedIndexState: MutableStateFlow<Int> = MutableStateFlow(selectedIndex)
}
