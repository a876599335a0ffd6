/*
 * Seeds both the checked state and the text into new flows built from the constructor arguments.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Default mutable implementation of [CheckboxField]
 *
 * @see CheckboxField
 */
class CheckboxFieldMutable(initialIsChecked: Boolean, text: LocalizableString) : CheckboxField() {
  override val checkedState: MutableStateFlow<Boolean> = MutableStateFlow(initialIsChecked)
  /**
   * Typed as mutable, unlike the base declaration, so the owner can swap the text later.
   */
  override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
}
