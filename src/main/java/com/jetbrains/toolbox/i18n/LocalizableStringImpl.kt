package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * Value holder for a translatable string; create instances with [trl].
 */
class LocalizableStringImpl(
    internal val value: String,
    private val localI18n: I18nManager? = null,
) : LocalizableStringEx {

    /**
     * A set localI18n takes precedence over the i18n argument.
     */
    override fun localize(i18n: I18n): String {
        val current = localI18n?.state?.value

        return current?.tr(value) ?: i18n.tr(value)
    }

    /**
     * Equality is based on [value] only.
     */
    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean = other is LocalizableStringImpl && value == other.value

}
