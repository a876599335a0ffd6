/*
 * Label field that exposes the flows it is given unchanged; updates come from whoever owns those
 * flows.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

internal class LabelFieldImmutable(
    override val textState: StateFlow<LocalizableString>,
    override val labelStyleState: StateFlow<LabelStyleType>
) : LabelField()
