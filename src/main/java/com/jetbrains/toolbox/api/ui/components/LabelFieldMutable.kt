/*
 * Label field owning mutable flows seeded from its constructor, so text and style can be
 * reassigned through their value properties after creation.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow

class LabelFieldMutable(
    text: LocalizableString,
    labelStyle: LabelStyleType
) : LabelField() {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
    override val labelStyleState: MutableStateFlow<LabelStyleType> = MutableStateFlow(labelStyle)
}
