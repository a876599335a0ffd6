/*
 * Defines a list row with a key and focus and header flags, plus helpers that scan from an index
 * for the nearest focusable row.
 */
@file:JvmName("ListItemKt")

package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class ListItem(
  val key: String,
  val isFocusable: Boolean = true,
  val isHeader: Boolean = false,
  val content: @Composable (modifier: Modifier) -> Unit,
)

fun List<ListItem>.getPreviousFocusableItem(currentIndex: Int): Pair<Int, ListItem>? {
  for (i in currentIndex - 1 downTo 0) {
    if (this[i].isFocusable) return Pair(i, this[i])
  }
  return null
}

fun List<ListItem>.getNextFocusableItem(currentIndex: Int): Pair<Int, ListItem>? {
  // The range is empty when currentIndex is the last index, so the result is null.
  return ((currentIndex + 1)..lastIndex)
    .firstOrNull { this[it].isFocusable }
    ?.let { Pair(it, this[it]) }
}
