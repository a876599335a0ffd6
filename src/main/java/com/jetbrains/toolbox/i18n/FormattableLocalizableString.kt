/*
 * A translatable string with "{{key}}" arguments that uses tr when it has no context and trc
 * otherwise. When an I18nManager was supplied, its current translator is used in place of the one
 * passed to localize. Equality and hashing cover context, text and argument contents, but not the
 * manager.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

internal class FormattableLocalizableString(
    private val context: String?,
    internal val value: String,
    private val localI18n: I18nManager? = null,
    internal vararg val args: Pair<String, String>,
) : LocalizableStringEx {

    override fun localize(i18n: I18n): String {
        // The state is read on every call, so the result follows the manager's latest translator.
        val current = localI18n?.state?.value

        // The passed translator is used only when there is no manager, since tr and trc themselves
        // return non-null strings.
        return when (context) {
            null -> current?.tr(
                text = value,
                args = *args,
            ) ?: i18n.tr(text = value, args = *args)

            else -> current?.trc(
                context = context,
                text = value,
                args = *args,
            ) ?: i18n.trc(context = context, text = value, args = *args)
        }

    }

    override fun toString(): String {
        // The context is left out, so two strings that differ only in context print the same.
        return "${this::class.simpleName.orEmpty()}(value=$value${args.joinToString(separator = "") { ", ${it.first}=${it.second}" } })"
    }

    /**
     * Arrays are hashed by content, matching the contentEquals check in equals.
     */
    override fun hashCode(): Int {
        var result = context?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        result = 31 * result + args.contentHashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as FormattableLocalizableString

        if (context != other.context) return false
        if (value != other.value) return false
        if (!args.contentEquals(other.args)) return false

        return true
    }

}
