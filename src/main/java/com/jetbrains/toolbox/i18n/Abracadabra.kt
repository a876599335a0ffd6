/*
 * Translator used for checking which UI text goes through translation: it never looks up a
 * translation and instead replaces each letter with "▯", leaving letters inside square brackets
 * readable. Every overload ignores context, plural form and count, works only on the singular
 * text, and applies any arguments before masking, so substituted values are masked too.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.defaultLocale
import java.util.Locale
import kotlin.text.Regex

internal class Abracadabra : I18n {
    override val locale: Locale
        get() = defaultLocale

    override fun marktr(text: String): String = text

    /**
     * A letter is kept only if a "]" follows it before any "["; for example "Open [Foo] now"
     * becomes "▯▯▯▯ [Foo] ▯▯▯".
     */
    override fun tr(text: String): String = Regex("""\p{L}(?![^\[]*])""").replace(text, "▯")


    override fun tr(text: String, vararg args: Pair<String, String>): String = tr(text.substitute(args))

    override fun trc(context: String, text: String): String = tr(text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String = tr(text.substitute(args))

    override fun trn(text: String, plural: String, n: Int): String = tr(text)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        tr(text.substitute(args))

    override fun trn(text: String, plural: String, n: Long): String = tr(text)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        tr(text.substitute(args))

    override fun trnc(context: String, text: String, plural: String, n: Int): String = tr(text)

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        tr(text.substitute(args))

    override fun trnc(context: String, text: String, plural: String, n: Long): String = tr(text)

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        tr(text.substitute(args))

    /**
     * Replaces every "{{key}}" occurrence, pair by pair in argument order; a placeholder with no
     * matching pair stays in the text.
     */
    private fun String.substitute(args: Array<out Pair<String, String>>) = buildString {
        var result = this@substitute
        args.forEach { (key, value) ->
            if (result.contains("{{$key}}")) {
                result = result.replace("{{$key}}", value)
            }
        }
        append(result)
    }
}
