/*
 * Link field seeded from its constructor; only the text is exposed as mutable, since urlState is
 * typed as a read-only StateFlow.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LinkFieldMutable(text: LocalizableString, url: String) : LinkField() {
    override val textState: MutableStateFlow<LocalizableString> = MutableStateFlow(text)
    override val urlState: StateFlow<String> = MutableStateFlow(url)
}
