/*
 * A localizable string whose localize returns the stored text untouched.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

@JvmInline
internal value class FakeLocalizableString(val value: String) : LocalizableStringEx {
    override fun localize(i18n: I18n): String = value
}
