/*
 * A translatable string whose arguments are themselves localizable strings. Each argument is
 * localized first with the same translator, and the resulting plain strings are then substituted
 * into the translated text. Equality and hashing cover the text and the argument contents.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n

class FormattableNestedLocalizableString(
    internal val value: String,
    vararg val args: Pair<String, LocalizableString>,
) : LocalizableStringEx {

    override fun localize(i18n: I18n): String {
        // The recursion follows the arguments: an argument that is itself nested is resolved in
        // full before the outer text is translated.
        return i18n.tr(value, args = *args.map { it.first to it.second.localize(i18n) }.toTypedArray())
    }

    override fun toString(): String {
        return "${this::class.simpleName.orEmpty()}(value=$value${args.joinToString(separator = "") { ", ${it.first}=${it.second}" } })"
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as FormattableNestedLocalizableString

        if (value != other.value) return false
        if (!args.contentEquals(other.args)) return false

        return true
    }

}
