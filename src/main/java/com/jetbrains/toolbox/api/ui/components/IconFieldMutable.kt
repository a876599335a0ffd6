/*
 * Icon field owning a mutable flow seeded with the icon; setting its value changes the icon.
 */
package com.jetbrains.toolbox.api.ui.components

import com.jetbrains.toolbox.api.core.ui.icons.SvgIcon
import kotlinx.coroutines.flow.MutableStateFlow

class IconFieldMutable(icon: SvgIcon) : IconField() {
    override val iconState: MutableStateFlow<SvgIcon> = MutableStateFlow(icon)
}
