/*
 * Defines an icon field read through a state flow; the factories either seed a mutable flow with
 * an icon or reuse a flow the caller already owns.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import kotlinx.coroutines.flow.StateFlow

abstract class IconField : BaseUiField() {
    abstract val iconState: StateFlow<SvgIcon>
}

fun IconField(icon: SvgIcon): IconFieldMutable = IconFieldMutable(icon)

fun IconField(iconState: StateFlow<SvgIcon>): IconField = IconFieldImmutable(iconState)
