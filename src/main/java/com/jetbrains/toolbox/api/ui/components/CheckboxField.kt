/*
 * Declares a checkbox field whose checked state is writable in every implementation, while its
 * text is only read. The factories choose the implementation: plain text gives the mutable
 * variant, and a text flow gives one that follows that flow.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class CheckboxField : BaseUiField() {
  abstract val checkedState: MutableStateFlow<Boolean>
  abstract val textState: StateFlow<LocalizableString>
}

/**
 * Create [CheckboxFieldMutable] with [LocalizableString] text.
 */
@Suppress("FunctionName")
fun CheckboxField(
  initialIsChecked: Boolean,
  text: LocalizableString
): CheckboxFieldMutable = CheckboxFieldMutable(initialIsChecked, text)

/**
 * Create [CheckboxField]
 */
@Suppress("FunctionName")
fun CheckboxField(
  initialIsChecked: Boolean,
  textState: StateFlow<LocalizableString>
): CheckboxField = CheckboxFieldImmutable(initialIsChecked, textState)
