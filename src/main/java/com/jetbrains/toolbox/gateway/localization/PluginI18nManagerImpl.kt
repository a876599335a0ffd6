/*
 * Keeps one active I18n for the plugin and answers every translation call by delegating to it. The
 * first I18n is built synchronously from the current UI language, and a coroutine on the given
 * scope rebuilds it whenever the language setting changes. Because each tr* call reads state.value
 * at call time, callers holding this manager switch languages without being re-created. The
 * pseudo-language gets PluginAbracadabra. Other languages load a .po file from the plugin class
 * loader and fall back to Gettext.fallback when there is no loader, no file or any error.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import okio.source
import org.tinylog.kotlin.Logger
import java.util.Locale

class PluginI18nManagerImpl(
        private val settingsManager: SettingsManager,
        coroutineScope: CoroutineScope,
        private val pluginClassLoader: ClassLoader?
) : I18nManager, I18n {
    /**
     * Read-only view of _state. It is assigned in init, which must stay below the _state
     * declaration because initializers run in declaration order.
     */
    override val state: StateFlow<I18n>

    /**
     * Built synchronously from the current settings, so [state] holds a usable I18n from
     * construction on.
     */
    private val _state = MutableStateFlow(settingsManager.settings.value.let {
        setupLanguage(it.ui.language)
    })

    init {
        state = _state.asStateFlow()
        // The collector runs for as long as coroutineScope is active. collectLatest drops a
        // pending reload in favour of the newest settings value.
        coroutineScope.launch {
            // Only a change of language triggers a reload (the pseudo-locale has English's locale, so
            // it is told apart by its class); other settings updates keep the current I18n.
            settingsManager
                    .settings
                    .filter { it.ui.language.locale != _state.value.locale ||
                        (_state.value is PluginAbracadabra) != (it.ui.language == UILanguage.ABRACADABRA) }
                    .collectLatest { _state.value = setupLanguage(it.ui.language) }
        }
    }

    /**
     * Catching Throwable means a broken or unreadable .po never leaves the manager without an
     * I18n. The failure is logged and the fallback is used instead.
     */
    internal fun setupLanguage(language: UILanguage): I18n {
        return try {
            if (language == UILanguage.ABRACADABRA) PluginAbracadabra() else loadTranslations(
                locale = language.locale,
                classLoader = pluginClassLoader
            )
        } catch (t: Throwable) {
            Logger.error(t, "Locale ${language.locale} not set: " + t.message)
            Gettext.fallback
        }
    }

    /**
     * The resource name comes from the locale's language tag, e.g. Locale.GERMANY gives
     * "localization/de-DE.po".
     */
    private fun loadTranslations(locale: Locale, classLoader: ClassLoader?): I18n {
        classLoader?.let {
            // use closes the stream after Gettext.load reads it, whether or not loading succeeds.
            it.getResourceAsStream("localization/${locale.toLanguageTag()}.po")?.use { inputStream ->
                @Suppress("BlockingMethodInNonBlockingContext")
                val finalMessages = Gettext.load(locale, inputStream.source())
                // A loaded catalog returns straight from loadTranslations. A null loader or a
                // missing resource falls through to the fallback below.
                finalMessages
            }?.let { finalMessages -> return finalMessages }
        }
        return Gettext.fallback
    }

    /**
     * Only marks text for extraction, so it is returned untranslated rather than routed through
     * state.
     */
    override fun marktr(text: String): String = text

    override val locale: Locale
        get() = state.value.locale

    override fun tr(text: String): String = state.value.tr(text)

    /**
     * args = args spreads the received array back into the delegate's vararg parameter.
     */
    override fun tr(text: String, vararg args: Pair<String, String>): String = state.value.tr(text, args = args)

    override fun trc(context: String, text: String): String = state.value.trc(context, text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String =
            state.value.trc(context, text, args = args)

    override fun trn(text: String, plural: String, n: Int): String = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
            state.value.trn(text, plural, n, args = args)

    override fun trn(text: String, plural: String, n: Long): String = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
            state.value.trn(text, plural, n, args = args)

    override fun trnc(context: String, text: String, plural: String, n: Int): String =
            state.value.trnc(context, text, plural, n)

    override fun trnc(
            context: String,
            text: String,
            plural: String,
            n: Int,
            vararg args: Pair<String, String>
    ): String = state.value.trnc(context, text, plural, n, args = args)

    override fun trnc(context: String, text: String, plural: String, n: Long): String =
            state.value.trnc(context, text, plural, n)

    override fun trnc(
            context: String,
            text: String,
            plural: String,
            n: Long,
            vararg args: Pair<String, String>
    ): String = state.value.trnc(context, text, plural, n, args = args)
}
