package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.FakeLocalizableString
import com.jetbrains.toolbox.i18n.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringImpl
import com.jetbrains.toolbox.i18n.rawValue

/**
 * The string as it is stored or sent, to be translated where it is read; the reverse of
 * [toLocalizableString]. Strings of other kinds keep their untranslated text.
 */
fun LocalizableString.toDto(): LocalizableStringDto = when (this) {
    is LocalizableStringImpl -> LocalizableStringDto.Translate(value, emptyList())
    is FormattableLocalizableString -> LocalizableStringDto.Translate(value, args.toList())
    is FormattableNestedLocalizableString -> LocalizableStringDto.TranslateNested(value, args.map { (key, arg) -> key to arg.toDto() })
    is FakeLocalizableString -> LocalizableStringDto.KeepAsIs(value)
    else -> LocalizableStringDto.KeepAsIs(rawValue)
}
