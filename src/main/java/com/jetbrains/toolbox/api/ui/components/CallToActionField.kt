/*
 * Defines a call-to-action field as text plus a runnable action, each exposed as a state flow. Two
 * factories with the class's name pick the implementation from the kind of arguments given.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

sealed class CallToActionField : BaseUiField() {
  abstract val textState: StateFlow<LocalizableString>
  abstract val actionState: StateFlow<RunnableActionDescription>
}

@Suppress("FunctionName")
fun CallToActionField(
  text: LocalizableString,
  action: RunnableActionDescription
): CallToActionFieldMutable = CallToActionFieldMutable(text, action)

/**
 * Passing flows gives the variant that reads the caller's flows directly, and the text flow passed
 * in must be mutable.
 */
@Suppress("FunctionName")
fun CallToActionField(
  textState: MutableStateFlow<LocalizableString>,
  actionState: StateFlow<RunnableActionDescription>
): CallToActionField = CallToActionFieldImmutable(textState, actionState)
