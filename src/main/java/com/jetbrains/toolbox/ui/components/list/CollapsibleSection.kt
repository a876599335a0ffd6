/*
 * Builds the flat list of ListItems for one collapsible section: a header whose toggle flips an
 * expanded flag, an optional empty-state item, then the section's rows. The starting state comes
 * from the expanded argument, or else from persisted storage under storageKey, defaulting to
 * expanded. Toggling writes the new state back to storage and, when expanding, calls onExpanded
 * after the animation duration. Rows appear and disappear one by one because the number taken from
 * the list is an animated integer.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.ui.LocalStorageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.defaultTween
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun <T> collapsibleSection(
  list: List<T>,
  storageKey: String,
  collapseAnimationDuration: Int = 250,
  expanded: Boolean? = null,
  onExpanded: suspend () -> Unit,
  headerContent: (isExpanded: Boolean, toggle: () -> Unit) -> ListItem,
  itemContent: (T) -> ListItem,
  emptyContent: () -> ListItem? = { null },
): List<ListItem> = buildList {
  val storageManager = LocalStorageManager.current
  val storage by storageManager.storage.collectAsState()
  val scope = rememberCoroutineScope()

  // An empty list with no empty content adds nothing, not even the header.
  val emptyItem = if (list.isEmpty()) emptyContent() else null
  if (list.isNotEmpty() || emptyItem != null) {
    // Keyed on expanded, so a new explicit value resets the state; storage is consulted only when
    // expanded is null.
    val listExpandedState = remember(expanded) { mutableStateOf(expanded ?: storage.expandedListSections.getOrElse(storageKey) { true }) }
    // Toggles the section, persists the new state and notifies once the expand animation has finished
    val onClick: () -> Unit = {
      listExpandedState.value = !listExpandedState.value
      scope.launch {
        // Copies the map seen at composition and changes only this key, so other sections' entries
        // are kept.
        val expandedListSections = storage.expandedListSections.toMutableMap()
        expandedListSections[storageKey] = listExpandedState.value
        storageManager.storage.update {
          it.copy(expandedListSections = expandedListSections)
        }

        if (listExpandedState.value) {
          delay(collapseAnimationDuration.milliseconds)
          onExpanded()
        }
      }
    }

    add(
      headerContent(listExpandedState.value, onClick)
    )

    if (listExpandedState.value && list.isEmpty()) {
      emptyItem?.let {
        add(it)
      }
    }
    val size by animateIntAsState(if (!listExpandedState.value) {
      0
    } else {
      list.size
    }, defaultTween(collapseAnimationDuration))
    // While the count animates, for example from 0 to 4, rows are added from the top in order.
    addAll(list.take(size).map { itemContent(it) })
  }
}
