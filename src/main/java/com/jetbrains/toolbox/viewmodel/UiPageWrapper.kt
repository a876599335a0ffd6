/*
 * Pairs a UiPage with observable title, fields, actions and default action, so the UI can redraw
 * each part of the page as its flow emits; the default action may be null.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import kotlinx.coroutines.flow.StateFlow

data class UiPageWrapper(
  val title: StateFlow<LocalizableString>,
  val fields: StateFlow<List<UiField>>,
  val actions: StateFlow<List<ActionModel>>,
  val defaultAction: StateFlow<ActionModel?>,
  val form: UiPage
)
