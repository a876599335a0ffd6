package com.jetbrains.toolbox.i18n.gettext

import java.text.MessageFormat
import java.util.Locale

/**
 * The language the texts are written in, used when no translation applies.
 */
val defaultLocale: Locale = Locale.ENGLISH

/**
 * Translates texts into [locale]. `c` takes a context that tells apart equal texts, `n` picks the
 * plural form for a count; each `{{key}}` in a text is replaced by the value of its pair after
 * translation.
 */
interface I18n {
    val locale: Locale

    /**
     * Marks [text] for extraction without translating it.
     */
    fun marktr(text: String): String

    fun tr(text: String): String

    fun tr(text: String, vararg args: Pair<String, String>): String

    fun trc(context: String, text: String): String

    fun trc(context: String, text: String, vararg args: Pair<String, String>): String

    fun trn(text: String, plural: String, n: Int): String

    fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String

    fun trn(text: String, plural: String, n: Long): String

    fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String

    fun trnc(context: String, text: String, plural: String, n: Int): String

    fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String

    fun trnc(context: String, text: String, plural: String, n: Long): String

    fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String
}

/**
 * The plural form of [text] for [n], with `{0}`, `{1,number,integer}` ... filled from [args] by
 * [MessageFormat] in the translation's locale.
 */
fun trn(i18n: I18n, text: String, plural: String, n: Int, vararg args: Any): String =
    MessageFormat(i18n.trn(text, plural, n), i18n.locale).format(args)

fun I18n.trn(text: String, plural: String, n: Long, vararg args: Any): String =
    MessageFormat(trn(text, plural, n), locale).format(args)
