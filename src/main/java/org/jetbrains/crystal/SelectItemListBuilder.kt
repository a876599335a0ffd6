/*
 * Collects select entries in call order into one flat list. Each non-empty section adds a
 * separator and an optional title before its items.
 */
package org.jetbrains.crystal

class SelectItemListBuilder<T> {
  private val items = mutableListOf<ISelectItem<T>>()

  fun item(
    text: String,
    value: T,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    unsafe: Boolean = false,
    accessibleContent: String? = text,
    testTag: String? = null,
  ) {
    items += SelectItem(text, value, enabled, readOnly, unsafe, accessibleContent = accessibleContent, testTag)
  }

  fun item(item: ISelectItem<T>) {
    items += item
  }

  fun items(items: List<ISelectItem<T>>) {
    this.items += items
  }

  /**
   * A section that ends up empty adds nothing, not even its title. Example: item a, then section
   * "X" with item b, gives [a, separator, X title, b]. A section that comes first gets no
   * separator.
   */
  fun section(title: String? = null, body: SelectSectionBuilder<T>.() -> Unit) {
    val builder = SelectSectionBuilder<T>()
    body(builder)

    val sectionItems = builder.build()
    if (sectionItems.isNotEmpty()) {
      if (items.isNotEmpty()) {
        item(SelectSeparator)
      }
      if (title != null) {
        item(SelectSectionTitle(title))
      }
      items(sectionItems)
    }
  }

  fun build(): List<ISelectItem<T>> =
    items
}
