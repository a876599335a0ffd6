/*
 * Follows the caller's text flow as given, but keeps the checked state in its own flow seeded from
 * initialIsChecked, so toggling never touches state the caller passed in.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class CheckboxFieldImmutable(initialIsChecked: Boolean, textState: StateFlow<LocalizableString>) : CheckboxField() {
  override val textState: StateFlow<LocalizableString> = textState
  override val checkedState: MutableStateFlow<Boolean> = MutableStateFlow(initialIsChecked)
}
