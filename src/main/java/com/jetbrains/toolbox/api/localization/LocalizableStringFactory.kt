package com.jetbrains.toolbox.api.localization

/**
 * Creates [LocalizableString]s for a plugin, translated with the plugin's own translations.
 */
interface LocalizableStringFactory {
    /**
     * Marks [text] for translation.
     */
    fun ptrl(text: String): LocalizableString

    /**
     * Marks [text] for translation; each `{{key}}` in it is replaced by the value of its pair.
     */
    fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString

    /**
     * [text] shown as it is, never translated.
     */
    fun pnotr(text: String): LocalizableString
}
