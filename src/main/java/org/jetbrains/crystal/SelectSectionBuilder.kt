/*
 * Collects select items in call order, added one at a time, built from plain fields wrapped in
 * SelectItem, or as whole lists. build hands back the same list, so items added later still appear
 * in it.
 */
package org.jetbrains.crystal

class SelectSectionBuilder<T> internal constructor() {
    private val items: MutableList<ISelectItem<T>> = mutableListOf()
    fun item(item: ISelectItem<T>) {
        items.add(item)
    }

    fun item(
        text: String,
        value: T,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        unsafe: Boolean = false,
        accessibleContent: String? = text,
        testTag: String? = null,
    ) {
        item(SelectItem(text, value, enabled, readOnly, unsafe, accessibleContent, testTag))
    }

    fun items(items: List<ISelectItem<T>>) {
        this.items.addAll(items)
    }

    fun build(): List<ISelectItem<T>> = items
}
