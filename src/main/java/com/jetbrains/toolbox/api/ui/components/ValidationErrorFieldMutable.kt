/*
 * Keeps a validation error text in a MutableStateFlow so callers can replace the message later.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * All-mutable implementation of [ValidationErrorField].
 */
class ValidationErrorFieldMutable(
text: LocalizableString
) : ValidationErrorField() {
  /**
   * Starts with the constructor text.
   */
  override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
}
