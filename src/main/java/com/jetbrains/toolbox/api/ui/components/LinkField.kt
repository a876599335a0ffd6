/*
 * Declares a link field with text and URL state flows; the factories either seed a mutable field
 * from plain values or wrap flows the caller already owns.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

sealed class LinkField : BaseUiField() {
    abstract val textState: StateFlow<LocalizableString>
    abstract val urlState: StateFlow<String>
}

fun LinkField(
    text: LocalizableString,
    url: String
): LinkFieldMutable = LinkFieldMutable(text, url)

fun LinkField(
    textState: StateFlow<LocalizableString>,
    urlState: StateFlow<String>
): LinkField =
    LinkFieldImmutable(textState, urlState)
