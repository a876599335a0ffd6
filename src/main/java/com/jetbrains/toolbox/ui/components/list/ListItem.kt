package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Items with isFocusable false are skipped by the focus-navigation helpers.
 */
data class ListItem(
  val key: String,
  val isFocusable: Boolean = true,
  val isHeader: Boolean = false,
  val content: @Composable (modifier: Modifier) -> Unit,
)
