/*
 * Declares a deprecated combo box whose options carry rich row content, with the label, search
 * label and option list in flows and a non-null selection in a mutable flow.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlin.DeprecationLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus

@ApiStatus.ScheduledForRemoval(inVersion = "2.7")
@Deprecated("Use RichComboBoxFieldV2", level = DeprecationLevel.WARNING)
sealed class RichComboBoxField<T : Any> : BaseUiField() {
    abstract val labelState: StateFlow<LocalizableString>
    abstract val selectedValueState: MutableStateFlow<T>
    abstract val valuesState: StateFlow<List<Value<T>>>
    abstract val searchLabelState: StateFlow<String>

    /**
     * One option, pairing a label and a value with the row groups that make up its content.
     */
    class Value<T>(
        val label: LocalizableString,
        val value: T,
        val content: List<RowGroup>
    )
}
