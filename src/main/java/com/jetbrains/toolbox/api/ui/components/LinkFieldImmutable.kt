/*
 * Link field that forwards the given text and URL flows as they are.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

internal class LinkFieldImmutable(
    override val textState: StateFlow<LocalizableString>,
    override val urlState: StateFlow<String>
) : LinkField()
