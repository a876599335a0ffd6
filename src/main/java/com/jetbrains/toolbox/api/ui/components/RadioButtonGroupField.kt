/*
 * Declares a radio button group with labels read through a flow and the selected index as a
 * mutable flow; the factories take either a plain label list or a label flow.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

abstract class RadioButtonGroupField : BaseUiField() {
    abstract val labelsState: StateFlow<List<LocalizableString>>
    abstract val selectedIndexState: MutableStateFlow<Int>
}

fun RadioButtonGroupField(
    labels: List<LocalizableString>,
    selectedIndex: Int
): RadioButtonGroupFieldMutable = RadioButtonGroupFieldMutable(labels, selectedIndex)

/**
 * Labels follow the caller's flow, but the selection is still a new mutable flow.
 */
fun RadioButtonGroupField(
    labelsState: StateFlow<List<LocalizableString>>,
    selectedIndex: Int
): RadioButtonGroupField =
    RadioButtonGroupFieldImmutable(labelsState, selectedIndex)
