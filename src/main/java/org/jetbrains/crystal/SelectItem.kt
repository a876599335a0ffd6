/*
 * Holds one entry of a select list: a value, flags, a tooltip, accessibility text, a test tag and
 * content drawn with the entry's selection state. The text constructor forwards to the primary
 * one, with content that draws the text. The primary one assigns every field.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class SelectItem<T> : ISelectItem<T> {
  val value: T
  override val enabled: Boolean
  override val readOnly: Boolean
  override val unsafe: Boolean
  override val tooltip: String?
  override val accessibleContent: String?
  override val testTag: String?
  override val content: @Composable (isSelected: Boolean) -> Unit

  /**
   * Accessible content defaults to the visible text. No tooltip is forwarded, so it stays null.
   */
  constructor(
    text: String,
    value: T,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    unsafe: Boolean = false,
    accessibleContent: String? = text,
    testTag: String? = null,
  ) : this(value, enabled, readOnly, unsafe, accessibleContent = accessibleContent,
      testTag = testTag,
      content = {
        Text(text = text)
      })

  constructor(
    value: T,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    unsafe: Boolean = false,
    tooltip: String? = null,
    accessibleContent: String?,
    testTag: String? = null,
    content: @Composable (isSelected: Boolean) -> Unit,
  ) {
    this.value = value
    this.enabled = enabled
    this.readOnly = readOnly
    this.unsafe = unsafe
    this.tooltip = tooltip
    this.accessibleContent = accessibleContent
    this.testTag = testTag
    this.content = content
  }
}
