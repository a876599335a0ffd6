/*
 * Owns one new flow for the text and another for the action, each seeded from the constructor.
 * Replacing either flow's value updates the field.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

class CallToActionFieldMutable(
  text: LocalizableString,
  action: RunnableActionDescription
) : CallToActionField() {
  override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
  override val actionState: MutableStateFlow<RunnableActionDescription> = MutableStateFlow(action)
}
