package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.StateFlow

/**
 * Both states are read-only at this level. Subclasses may narrow them to MutableStateFlow.
 */
sealed class CallToActionField : BaseUiField() {
  abstract val textState: StateFlow<LocalizableString>
  abstract val actionState: StateFlow<RunnableActionDescription>
}
