package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Two strings shown one after the other, each translated on its own.
 */
internal data class CompositeLocalizableString(
    val left: LocalizableStringEx,
    val right: LocalizableStringEx,
) : LocalizableStringEx {
    override fun localize(i18n: I18n): String = left.localize(i18n) + right.localize(i18n)
}
