/*
 * Formats a date-time as a date only, picking a fixed pattern per UI language and otherwise using
 * ISO-style `yyyy-MM-dd`, so the time part is always dropped.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import java.time.format.DateTimeFormatter
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDateTime

/**
 * Keys are the languages' toString forms, but lookups use the locale's language tag, so a pattern
 * applies only when those two strings are identical.
 */
private val localesToDateFormats = mapOf(
    UILanguage.BE.toString() to "dd.MM.yy",
    UILanguage.BG.toString() to "d.MM.yy",
    UILanguage.CS.toString() to "d. M. yyyy",
    UILanguage.DE.toString() to "dd.MM.yy",
    UILanguage.EN.toString() to "yyyy-MM-dd",
    UILanguage.ES_ES.toString() to "d/M/yy",
    UILanguage.FR.toString() to "dd/MM/yy",
    UILanguage.HU.toString() to "yyyy. MM. dd.",
    UILanguage.IT.toString() to "dd/MM/yy",
    UILanguage.JA.toString() to "y/MM/dd",
    UILanguage.KO.toString() to "yy. M. d.",
    UILanguage.NL.toString() to "d-M-yy",
    UILanguage.PL.toString() to "yyyy-MM-dd",
    UILanguage.PT_BR.toString() to "dd/MM/yy",
    UILanguage.RU.toString() to "dd.MM.yy",
    UILanguage.UKR.toString() to "dd.MM.yy",
    UILanguage.ZH_CN.toString() to "y/M/d",
    UILanguage.ZH_TW.toString() to "y/M/d",
)

/**
 * Formats [date] with the date pattern of the current locale, falling back to `yyyy-MM-dd`.
 */
fun I18n.trd(date: LocalDateTime): String {
    // Any unmatched tag falls back here; with this pattern, 5 March 2024 prints as "2024-03-05".
    val dateFormat = localesToDateFormats.getOrDefault(locale.toLanguageTag(), "yyyy-MM-dd")
    // The formatter gets the locale both as its formatting locale and through localizedBy, so
    // locale-sensitive output follows the current locale.
    return DateTimeFormatter.ofPattern(dateFormat)
        .withLocale(locale)
        .localizedBy(locale)
        .format(date.toJavaLocalDateTime())
}
