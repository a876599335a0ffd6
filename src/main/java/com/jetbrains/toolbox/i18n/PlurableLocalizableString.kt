/*
 * Holds a singular and plural message, a count and named arguments, and resolves them through trn.
 * The current state of the optional I18nManager is tried first, and the passed I18n is used when
 * the manager or its state value is null. Equality and hashing cover text, plural, n and args but
 * not the local manager, so instances that differ only in manager compare equal.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import java.util.Arrays

public class PlurableLocalizableString(
    internal val text: String,
    private val plural: String,
    private val n: Int,
    private vararg val args: Pair<String, String>,
    localI18n: I18nManager? = null,
) : LocalizableStringEx {
    /**
     * It follows a vararg, so callers must pass it by name.
     */
    private val localI18n: I18nManager? = localI18n

    override fun localize(i18n: I18n): String {
        // Prefer the local translations when they are available
        return localI18n?.state?.value?.trn(text, plural, n, *args)
            ?: i18n.trn(text, plural, n, *args)
    }

    override fun toString(): String {
        return this::class.simpleName.orEmpty() +
                "(text=$text, plural=$plural, n=$n" +
                args.joinToString(separator = "") { arg -> ", ${arg.first}=${arg.second}" } +
                ")"
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + plural.hashCode()
        result = 31 * result + n
        // Arrays.hashCode and Arrays.equals below compare the vararg array element by element, and
        // Pair compares by content, so equal argument lists give equal results.
        result = 31 * result + Arrays.hashCode(args)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlurableLocalizableString

        if (text != other.text) return false
        if (plural != other.plural) return false
        if (n != other.n) return false
        if (!Arrays.equals(args, other.args)) return false

        return true
    }
}
