/*
 * Filters combobox items into a suggestion list and publishes it through a StateFlow. Matching
 * values come in their input order, each group change adds that group's header, and a divider
 * separates runs. All actions follow only when a value survived. updateItems and applyFilter both
 * rebuild the list, each reusing the other's last input.
 */
package com.jetbrains.toolbox.ui.components.gateway

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private class AutocompleteProvider(items: List<ComboboxItem>, filter: String) {
  data class Suggestions(val list: List<ComboboxItem>) {
    val any: Boolean = list.isNotEmpty()

    /**
     * Positions of selectable entries in list, in order; navigation moves through these instead of
     * through list itself.
     */
    private val selectableItemIndices = list.indices.filter {
      list[it] is SelectableComboboxItem
    }

    val firstSelectableIndex: Int get() = selectableItemIndices.firstOrNull() ?: -1
    fun getPreviousSelectableIndex(selectedItemIndex: Int): Int {
      val index = selectableItemIndices.indexOf(selectedItemIndex)
      // Steps back with wraparound: for positions [1, 2, 4] and selection 1, (0 + 3 - 1) % 3 = 2
      // gives 4; a selection not found yields -1.
      val prevIndex = if (index > -1) (index + selectableItemIndices.size - 1) % selectableItemIndices.size else -1
      return if (prevIndex in selectableItemIndices.indices) selectableItemIndices[prevIndex] else -1
    }

    fun getNextSelectableIndex(selectedItemIndex: Int): Int {
      val index = selectableItemIndices.indexOf(selectedItemIndex)
      // An unknown selection such as -1 starts at the first selectable position; with none, -1 is
      // returned.
      val nextIndex = if (index > -1) (index + 1) % selectableItemIndices.size else 0
      return if (nextIndex in selectableItemIndices.indices) selectableItemIndices[nextIndex] else -1
    }
    fun getSelectableItem(index: Int) = list.getOrNull(index)
  }

  private var values = items.filterIsInstance<ComboboxItem.Value>()
  private var actions = items.filterIsInstance<ComboboxItem.Action>()
  private var currentFilter = filter

  /**
   * Built during construction, so values and actions must be declared above this line.
   */
  private val _suggestions = MutableStateFlow(getSuggestions(filter))
  val suggestions: StateFlow<Suggestions> = _suggestions.asStateFlow()
  val any get() = _suggestions.value.any

  fun updateItems(newItems: List<ComboboxItem>) {
    values = newItems.filterIsInstance<ComboboxItem.Value>()
    actions = newItems.filterIsInstance<ComboboxItem.Action>()
    _suggestions.value = getSuggestions(currentFilter)
  }

  fun applyFilter(filter: String) {
    currentFilter = filter
    _suggestions.value = getSuggestions(filter)
  }

  fun getSuggestions(filter: String): Suggestions {
    val filteredValues = values.filter { filter.isEmpty() || it.matches(filter) }
    val filteredItems = arrayListOf<ComboboxItem>()
    var lastGroup: ComboboxItem.Group? = null
    for (value in filteredValues) {
      if (value.group != lastGroup) {
        // Dividers never lead the list, and a group seen again after another group gets a second
        // header.
        if (filteredItems.isNotEmpty()) filteredItems.add(ComboboxItem.Divider("before ${value.group}"))
        if (value.group != null) filteredItems += value.group
      }
      filteredItems += value
      lastGroup = value.group
    }
    if (filteredItems.isNotEmpty() && actions.isNotEmpty()) {
      filteredItems += ComboboxItem.Divider("after values")
      filteredItems += actions
    }
    return Suggestions(filteredItems.toList())
  }
}
