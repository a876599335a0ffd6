package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.StateFlow

/**
 * Models a UI entry part of the UiPage.
 * This interface is used by the rendering platform to determine how to layout the underlying
 * elements of the API.
 */
interface UiField {
  /**
   * These are flows, so the renderer can react to later changes.
   */
  val visibility: StateFlow<Boolean>

  val modifiers: StateFlow<List<FieldModifier>>
}
