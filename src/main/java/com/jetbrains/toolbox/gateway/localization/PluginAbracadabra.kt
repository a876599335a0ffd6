/*
 * Pseudo-translation that keeps the text's shape but masks its wording: every Unicode letter
 * becomes '∆', while digits, spaces and punctuation stay. Each overload with arguments first fills
 * `{{name}}` placeholders and then masks the result, so the substituted values are masked too.
 * Context, plural form and count are ignored, so the singular text is always used.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.defaultLocale
import java.util.Locale

class PluginAbracadabra : I18n {
    override val locale: Locale
        get() = defaultLocale

    override fun marktr(text: String): String = text

    /**
     * For example, "Save 2 files" becomes "∆∆∆∆ 2 ∆∆∆∆∆".
     */
    override fun tr(text: String): String = '∆'.let {
        text.replace("\\p{L}".toRegex(), it.toString())
    }

    /**
     * With text "Hi {{n}}" and n to "Bo", substitution gives "Hi Bo", which is then masked to "∆∆
     * ∆∆".
     */
    override fun tr(text: String, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    override fun trc(context: String, text: String): String = tr(text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    override fun trn(text: String, plural: String, n: Int): String = tr(text)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    override fun trn(text: String, plural: String, n: Long): String = tr(text)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    override fun trnc(context: String, text: String, plural: String, n: Int): String =
            tr(text)

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    override fun trnc(context: String, text: String, plural: String, n: Long): String =
            tr(text)

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
            with(text) { substitute(args) }.let(::tr)

    /**
     * Folds over the args in order, so a later pair can also replace placeholders brought in by an
     * earlier value. A name with no matching placeholder leaves the text unchanged, and duplicate
     * names after the first have nothing left to replace.
     */
    private fun String.substitute(args: Array<out Pair<String, String>>): String =
            args.fold(this) { tr, (old, new) ->
                if("{{$old}}" in tr) tr.replace("{{$old}}", new) else tr
            }
}
