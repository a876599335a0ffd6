/*
 * Pairs a tool name with the UI states of its versions.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

data class ToolVersionsUiState(
  val toolName: String,
  val versions: List<ToolVersionUiState>
)
