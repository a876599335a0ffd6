/*
 * Pairs a localizable category name with its tool entry templates.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.api.localization.LocalizableString

internal data class ToolCategoryTemplate(val name: LocalizableString, val tools: List<ToolEntryTemplate>)
