/*
 * Keeps a foldable section's title, separator flag, child fields and fold state in
 * MutableStateFlows, each seeded from the constructor.
 */
package com.jetbrains.toolbox.api.ui.components

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A titled group of fields that the user can fold.
 */
class SectionField(
  label: String,
  hasSeparatorState: Boolean = false,
  contentState: List<UiField>,
  expanded: Boolean = true
) : BaseUiField() {
  val titleState: MutableStateFlow<String> = MutableStateFlow(label)
  val hasSeparatorState: MutableStateFlow<Boolean> = MutableStateFlow(hasSeparatorState)
  val contentState: MutableStateFlow<List<UiField>> = MutableStateFlow(contentState)
  /**
   * Expanded defaults to true, so a section starts open.
   */
  val expandedState: MutableStateFlow<Boolean> = MutableStateFlow(expanded)
}
