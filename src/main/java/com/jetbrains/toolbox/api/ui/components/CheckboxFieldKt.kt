package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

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
