package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll

/**
 * The string that the other side sent, translated here.
 */
fun LocalizableStringDto.toLocalizableString(): LocalizableString = when (this) {
    is LocalizableStringDto.Translate -> trl(string, *args.toTypedArray())
    is LocalizableStringDto.TranslateNested -> trll(string, *args.map { (key, value) -> key to value.toLocalizableString() }.toTypedArray())
    is LocalizableStringDto.KeepAsIs -> notr(string)
}
