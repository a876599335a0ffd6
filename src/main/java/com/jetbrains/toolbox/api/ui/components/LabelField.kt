/*
 * Declares a label field with text and style flows; being sealed, its subclasses must sit in this
 * package and module, and the factories below choose between the mutable field and the flow-backed
 * one.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

sealed class LabelField : BaseUiField() {
    abstract val textState: StateFlow<LocalizableString>
    abstract val labelStyleState: StateFlow<LabelStyleType>
}

fun LabelField(
    text: LocalizableString,
    labelStyle: LabelStyleType = LabelStyleType.Normal
): LabelFieldMutable = LabelFieldMutable(text, labelStyle)

fun LabelField(
    textState: StateFlow<LocalizableString>,
    labelStyleState: StateFlow<LabelStyleType>
): LabelField =
    LabelFieldImmutable(textState, labelStyleState)
