/*
 * Keeps the caller's flows without copying them, so updates the caller pushes to the text or
 * action show up here. The text also stays writable through this field.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class CallToActionFieldImmutable(
  textState: MutableStateFlow<LocalizableString>,
  actionState: StateFlow<RunnableActionDescription>
) : CallToActionField() {
  override val textState: MutableStateFlow<LocalizableString> = textState
  override val actionState: StateFlow<RunnableActionDescription> = actionState
}
