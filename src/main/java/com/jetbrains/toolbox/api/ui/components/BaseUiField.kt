/*
 * Gives every field subclass its own visibility flow, starting true, and its own modifier list
 * flow, starting empty.
 */
package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

sealed class BaseUiField : UiField {
  override val visibility: MutableStateFlow<Boolean> = MutableStateFlow(true)
  override val modifiers: MutableStateFlow<List<FieldModifier>> = MutableStateFlow(emptyList())
}
