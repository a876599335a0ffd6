/*
 * Icon field that exposes the flow handed to it and adds no setter.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import kotlinx.coroutines.flow.StateFlow

internal class IconFieldImmutable(
    override val iconState: StateFlow<SvgIcon>
) : IconField()
