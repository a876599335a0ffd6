package com.jetbrains.toolbox.tools.model.subscription

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A category of tools: [name], [tools] list.
 */
data class ToolCategory(
  val name: LocalizableString,
  val tools: List<ToolEntry>,
)
