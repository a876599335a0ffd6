package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.i18n.FakeLocalizableString
import com.jetbrains.toolbox.i18n.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.LocalizableStringImpl

/**
 * Factory for standard [LocalizableString] objects.
 * @property pluginI18nManagerImpl the plugin-level manager for i18n
 */
class LocalizableStringFactoryImpl(private val pluginI18nManagerImpl: PluginI18nManagerImpl) : LocalizableStringFactory {

    /**
     * Marks [text] for translation.
     */
    override fun ptrl(text: String): LocalizableString {
        // Holds the manager rather than one I18n; the manager's tr reads its current state on
        // every call.
        return LocalizableStringImpl(text, pluginI18nManagerImpl)
    }

    /**
     * [ptrl] overload with substitutions.
     */
    override fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString {
        // A null context means the message has no context, unlike [ptrc].
        return FormattableLocalizableString(null, text, pluginI18nManagerImpl, *args)
    }

    /**
     * [ptrl] overload with context.
     */
    fun ptrc(context: String, text: String, vararg args: Pair<String, String>): LocalizableString {
        return FormattableLocalizableString(context, text, pluginI18nManagerImpl, *args)
    }

    /**
     * Creates a [FakeLocalizableString] holding the passed in [text] untranslated.
     */
    override fun pnotr(text: String): LocalizableString {
        // Receives no manager, so the text is never routed through plugin translations or
        // Abracadabra.
        return FakeLocalizableString(text)
    }
}
