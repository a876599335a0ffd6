/*
 * Declares the localizable-string family together with its factory functions and its helpers for
 * localizing strings and reading their source text. Every factory returns the sealed interface,
 * and the plus operator joins two strings into a composite.
 */
@file:JvmName("LocalizableStringExKt")

package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

sealed interface LocalizableStringEx : LocalizableString {
    fun localize(i18n: I18n): String
}

operator fun LocalizableStringEx.plus(other: LocalizableStringEx): LocalizableStringEx =
    CompositeLocalizableString(this, other)

fun trl(text: String): LocalizableStringEx =
    LocalizableStringImpl(text)

fun trl(text: String, vararg args: Pair<String, String>): LocalizableStringEx =
    FormattableLocalizableString(null, text, args = *args)

fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): LocalizableStringEx =
    PlurableLocalizableString(text, plural, n, *args)

fun trll(text: String, vararg args: Pair<String, LocalizableString>): LocalizableStringEx =
    FormattableNestedLocalizableString(text, *args)

/**
 * Wraps [text] so that it is shown as is, without translation.
 */
fun notr(text: String): LocalizableStringEx =
    FakeLocalizableString(text)

/**
 * Throws ClassCastException for a LocalizableString that does not implement LocalizableStringEx.
 */
fun LocalizableString.localize(i18n: I18n): String =
    (this as LocalizableStringEx).localize(i18n)

/**
 * Gives the untranslated source text: a plural string yields its singular form, a composite
 * concatenates both sides, and any other type falls back to toString.
 */
val LocalizableString.rawValue: String
    get() = when (this) {
        is LocalizableStringImpl -> value
        is FormattableLocalizableString -> value
        is FormattableNestedLocalizableString -> value
        is PlurableLocalizableString -> text
        is CompositeLocalizableString -> left.rawValue + right.rawValue
        is FakeLocalizableString -> value
        is LocalizableUrl -> url
        else -> toString()
    }
