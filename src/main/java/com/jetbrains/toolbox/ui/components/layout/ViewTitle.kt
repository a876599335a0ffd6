/*
 * Describes how a view's title is shown. navigationTitle defaults to title, the callback and icon
 * default to null, and additionalActions defaults to an empty list.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.viewmodel.ActionModel

data class ViewTitle(
    val title: LocalizableString,
    val breakable: Boolean = false,
    val navigationTitle: LocalizableString = title,
    val onTitleChange: ((String) -> Unit)? = null,
    val icon: (@Composable (Modifier) -> Unit)? = null,
    val additionalActions: List<ActionModel> = emptyList(),
)
