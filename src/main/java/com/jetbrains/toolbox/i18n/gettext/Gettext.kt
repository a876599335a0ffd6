/*
 * Implements I18n by looking texts up in a map built from gettext catalogs, keyed by context and
 * source text. Every tr overload funnels into translate(), which picks the plural index from a
 * function of n and otherwise falls back to the source text. The overloads with args then replace
 * {{key}} placeholders in the result. The plural function is compiled once at load time from the
 * header's Plural-Forms expression by PluralExpression, a small recursive-descent parser that
 * builds nested lambdas.
 */
package com.jetbrains.toolbox.i18n.gettext

import java.util.Locale
import okio.Source
import okio.buffer
import org.fedorahosted.tennera.jgettext.PoParser

/**
 * Translations read from gettext .po files. A text with no translation (or an empty one) is shown
 * as written; plural forms are chosen by the `Plural-Forms` expression of the file's header.
 */
class Gettext private constructor(
    override val locale: Locale,
    private val messages: Map<Key, List<String>>,
    private val pluralForm: (Long) -> Long,
) : I18n {
    /**
     * Context is part of the key, so the same text under different contexts, or under none, is
     * translated separately.
     */
    private data class Key(val context: String?, val text: String)

    /**
     * Marks text for extraction only and returns it untranslated.
     */
    override fun marktr(text: String): String = text

    override fun tr(text: String): String = translate(null, text, null, 1)

    override fun tr(text: String, vararg args: Pair<String, String>): String = tr(text).substitute(args)

    override fun trc(context: String, text: String): String = translate(context, text, null, 1)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String =
        trc(context, text).substitute(args)

    override fun trn(text: String, plural: String, n: Int): String = translate(null, text, plural, n.toLong())

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        trn(text, plural, n).substitute(args)

    override fun trn(text: String, plural: String, n: Long): String = translate(null, text, plural, n)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        trn(text, plural, n).substitute(args)

    override fun trnc(context: String, text: String, plural: String, n: Int): String =
        translate(context, text, plural, n.toLong())

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        trnc(context, text, plural, n).substitute(args)

    override fun trnc(context: String, text: String, plural: String, n: Long): String = translate(context, text, plural, n)

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        trnc(context, text, plural, n).substitute(args)

    private fun translate(context: String?, text: String, plural: String?, n: Long): String {
        val forms = messages[Key(context, text)]
        // Singular lookups always use form 0; e.g. with the Germanic default, a plural lookup with
        // n = 5 uses form 1.
        val index = if (plural == null) 0 else pluralForm(n).toInt()
        // A missing entry, an index beyond the stored forms, or an empty form falls back: n == 1
        // gives the singular text, and any other n, 0 included, gives the plural.
        return forms?.getOrNull(index)?.takeIf { it.isNotEmpty() }
            ?: if (plural == null || n == 1L) text else plural
    }

    /**
     * Pairs are applied in order, so a value that itself contains {{other}} may be replaced again
     * by a later pair.
     */
    private fun String.substitute(args: Array<out Pair<String, String>>): String =
        args.fold(this) { result, (key, value) -> result.replace("{{$key}}", value) }

    companion object {
        /**
         * No translations: every text is shown as written, in English.
         */
        val fallback: I18n = Gettext(defaultLocale, emptyMap(), ::germanicPlural)

        fun load(locale: Locale, source: Source): Gettext? = load(locale, arrayOf(source))

        /**
         * Reads the .po [sources] in order; a later source's entry replaces an earlier one's, and
         * the first header that names plural forms sets them.
         */
        fun load(locale: Locale, sources: Array<Source>): Gettext? {
            val messages = mutableMapOf<Key, List<String>>()
            var pluralForm: ((Long) -> Long)? = null
            for (source in sources) {
                // Each source is read and closed before the next one is opened; a parser error
                // propagates and fails the whole load.
                val catalog = source.buffer().inputStream().use { PoParser().parseCatalog(it, Charsets.UTF_8, false) }
                for (message in catalog) {
                    if (message.isHeader) {
                        // An expression that does not parse throws from PluralExpression's require
                        // checks, which aborts the load.
                        if (pluralForm == null) pluralForm = parsePluralForms(message.msgstr)
                        continue
                    }
                    // Skipped entries leave any earlier source's entry for the same key in place,
                    // or else fall back to the source text.
                    if (message.isFuzzy || message.isObsolete) continue
                    // A null msgstr becomes empty, which translate() treats as untranslated.
                    val forms = if (message.isPlural) message.msgstrPlural.toList() else listOf(message.msgstr ?: "")
                    messages[Key(message.msgctxt, message.msgid)] = forms
                }
            }
            return Gettext(locale, messages, pluralForm ?: ::germanicPlural)
        }

        /**
         * Used when no header gives plural forms: form 0 for exactly one and form 1 otherwise,
         * including zero.
         */
        private fun germanicPlural(n: Long): Long = if (n == 1L) 0 else 1

        /**
         * The `plural=` expression of a header's `Plural-Forms` line, such as
         * `nplurals=3; plural=(n%10==1 && n%100!=11 ? 0 : n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20) ? 1 : 2);`.
         */
        private fun parsePluralForms(header: String?): ((Long) -> Long)? {
            val line = header?.lineSequence()?.firstOrNull { it.trim().startsWith("Plural-Forms:", ignoreCase = true) }
                ?: return null
            // E.g. 'nplurals=2; plural=(n != 1);' gives '(n != 1)', because 'nplurals=' does not
            // contain 'plural='; a line without 'plural=' gives an empty string and so null.
            val expression = line.substringAfter("plural=", "").substringBefore(';').trim()
            if (expression.isEmpty()) return null
            return PluralExpression(expression).parse()
        }
    }
}

/**
 * Parses the C expression of a `Plural-Forms` header (the operators that gettext allows) into a
 * function of `n`.
 */
private class PluralExpression(private val text: String) {
    /**
     * Read position in text; each parsing step advances it past what it consumed.
     */
    private var pos = 0

    /**
     * Text left over after a full expression is an error, e.g. 'n 1'.
     */
    fun parse(): (Long) -> Long {
        val result = ternary()
        skipSpaces()
        require(pos == text.length) { "Unexpected '${text.substring(pos)}' in plural expression '$text'" }
        return result
    }

    /**
     * Right-associative: 'a ? b : c ? d : e' parses as a ? b : (c ? d : e), and any non-zero
     * condition counts as true.
     */
    private fun ternary(): (Long) -> Long {
        val condition = binary(0)
        if (!take("?")) return condition
        val ifTrue = ternary()
        require(take(":")) { "Expected ':' in plural expression '$text'" }
        val ifFalse = ternary()
        return { n -> if (condition(n) != 0L) ifTrue(n) else ifFalse(n) }
    }

    /** Binary operators by precedence, loosest first. */
    private val levels = listOf(
        listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/", "%")
    )

    /**
     * Each level parses its operands at the next tighter level and folds them left to right, so
     * 'n%10%3' is (n%10)%3; past the last level come unary operands.
     */
    private fun binary(level: Int): (Long) -> Long {
        if (level == levels.size) return unary()
        var left = binary(level + 1)
        while (true) {
            // Operators in a level are tried in list order, so '<=' is tried before '<'.
            val operator = levels[level].firstOrNull { take(it) } ?: return left
            // Capturing the current left in l keeps the new lambda from reading the var after it
            // is reassigned, which would make it call itself.
            val l = left
            val right = binary(level + 1)
            left = when (operator) {
                "||" -> { n -> if (l(n) != 0L || right(n) != 0L) 1 else 0 }
                "&&" -> { n -> if (l(n) != 0L && right(n) != 0L) 1 else 0 }
                "==" -> { n -> if (l(n) == right(n)) 1 else 0 }
                "!=" -> { n -> if (l(n) != right(n)) 1 else 0 }
                "<=" -> { n -> if (l(n) <= right(n)) 1 else 0 }
                ">=" -> { n -> if (l(n) >= right(n)) 1 else 0 }
                "<" -> { n -> if (l(n) < right(n)) 1 else 0 }
                ">" -> { n -> if (l(n) > right(n)) 1 else 0 }
                "+" -> { n -> l(n) + right(n) }
                "-" -> { n -> l(n) - right(n) }
                "*" -> { n -> l(n) * right(n) }
                "/" -> { n -> l(n) / right(n) }
                else -> { n -> l(n) % right(n) }
            }
        }
    }

    /**
     * '!' binds tighter than every binary operator and can nest, e.g. '!!n' gives 1 for any
     * non-zero n.
     */
    private fun unary(): (Long) -> Long {
        if (take("!")) {
            val operand = unary()
            return { n -> if (operand(n) == 0L) 1 else 0 }
        }
        if (take("(")) {
            val inner = ternary()
            require(take(")")) { "Expected ')' in plural expression '$text'" }
            return inner
        }
        if (take("n")) return { n -> n }
        skipSpaces()
        val start = pos
        // Only unsigned decimal literals are accepted; anything else, such as a letter other than
        // n, fails the require.
        while (pos < text.length && text[pos].isDigit()) pos++
        require(pos > start) { "Unexpected '${text.substring(start)}' in plural expression '$text'" }
        val value = text.substring(start, pos).toLong()
        return { value }
    }

    private fun take(token: String): Boolean {
        skipSpaces()
        // "!" must not swallow the start of "!=", nor "<" that of "<="
        if (!text.startsWith(token, pos)) return false
        if (token.length == 1 && token in "!<>=" && text.startsWith("=", pos + 1)) return false
        pos += token.length
        return true
    }

    private fun skipSpaces() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }
}
