package com.jetbrains.toolbox.api.ui.components

/**
 * Fields laid out in one row.
 */
class RowGroup(vararg fields: RowField) : BaseUiField() {
  val fields: Array<RowField> = arrayOf(*fields)

  class RowField(val field: UiField, val settings: RowFieldSettings = RowFieldSettings())

  /**
   * A positive [weight] shares the row's free space; [fill] makes the field take all of its share.
   */
  class RowFieldSettings(val weight: Float = 0f, val fill: Boolean = true)
}
