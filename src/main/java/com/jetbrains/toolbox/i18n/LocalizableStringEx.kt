package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Sealed so that the checks in rawValue cover the known implementations.
 */
sealed interface LocalizableStringEx : LocalizableString {
    fun localize(i18n: I18n): String
}
