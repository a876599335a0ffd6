/*
 * Keeps the active translation set for the UI and passes every translation call on to it. The
 * current I18n sits in a MutableStateFlow, exposed read-only as state. It is built from the
 * configured language when the object is created, and it is replaced when settings switch language
 * or when a downloaded feed localization arrives. Loading reads a bundled main .po resource plus a
 * feed .po, either bundled or downloaded, through Gettext, and falls back to Gettext.fallback when
 * loading fails. Each tr/trc/trn/trnc call reads state.value again, so a swapped set takes effect
 * on the next call.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.SettingsManager

import java.util.Locale

import kotlin.io.use
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import okio.BufferedSource
import okio.Source
import okio.source

import org.tinylog.kotlin.Logger

class I18nManagerImpl(private val settingsManager: SettingsManager, coroutineScope: CoroutineScope) : I18nManager, I18n {

    /**
     * The first set is built synchronously while the object is being constructed, so the
     * constructor already does resource I/O and parsing before the settings collector is launched.
     */
    private val _state =
        MutableStateFlow(
            setupLanguage(settingsManager.settings.value.ui.language, null)
        )

    override val state: StateFlow<I18n> = _state.asStateFlow()

    init {
        // Reload translations whenever the configured UI language differs from the active one
        coroutineScope.launch {
            // Emissions that keep the same language are skipped (the pseudo-locale has English's
            // locale, so it is told apart by its class). collectLatest lets a newer language
            // change cancel a reload still in progress. A reload here passes no downloaded feed,
            // so it uses the bundled feed file.
            settingsManager.settings
                .filter { settings -> _state.value.locale != settings.ui.language.locale ||
                    (_state.value is Abracadabra) != (settings.ui.language == UILanguage.ABRACADABRA) }
                .collectLatest { settings ->
                    _state.value = setupLanguage(settings.ui.language, null)
                }
        }
    }

    /**
     * Downloads the feed localization for the current UI language and reloads the translations with it.
     * */
    suspend fun downloadFeedLocalization(
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager
    ) {
        // The language is read once, before the download, so the downloaded file is loaded with
        // the same locale it was fetched for.
        val language = settingsManager.settings.value.ui.language

        // A null result leaves the current state untouched. use closes the downloaded source after
        // setupLanguage returns, whether or not parsing succeeded.
        downloadFeedLocalization(language, remoteFeed, downloadManager, accountManager)?.use {
            _state.value = setupLanguage(language, it)
        }
    }

    private suspend fun downloadFeedLocalization(
        language: UILanguage,
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager
    ): Source? {
        val tag = language.locale.toLanguageTag()

        // No network request is made when the feed lists no .po for this language tag.
        val url = remoteFeed.poUrls[tag] ?: return null

        val session = downloadManager.createSession()

        // There are at most three attempts. After each failed attempt the code waits 10s times 2
        // to the power of index, that is 10s, 20s, then 40s. The 40s wait also follows the last
        // attempt, just before null is returned.
        repeat(3) { index ->

            var source: BufferedSource? = null

            try {
                val request =
                    Request.Builder()
                        .get()
                        .url(url)
                        .header("User-Agent", Build.userAgent)
                // Only snapshot builds that request the staging host add an Authorization header,
                // taken from the active account inside the session context. The !! throws when no
                // account is active, which the catch below treats as a failed attempt.
                if (Build.isSNAPSHOT && url.startsWith("https://secure.staging.toolbox.app/")) {
                    val authorization =
                        withContext(session) {
                            val jba = accountManager.jba
                            jba.getAuth(accountManager.jba.activeAccount.value!!.id).header
                        }
                    request.header("Authorization", authorization)
                }
                val response =
                    session.httpClient
                        .newCall(request.build())
                        .await()

                Logger.info("Feed localization for $language downloaded: ${response.code} (cached=${response.cacheResponse != null})")

                // On success the body's source goes to the caller, which must close it. Responses
                // that are not successful are closed here.
                if (response.isSuccessful) {
                    source = response.body?.source()
                } else {
                    response.close()
                }
            } catch (t: Throwable) {
                Logger.warn(t, "Cannot download feed localization")
            }

            if (source != null) {
                return source
            } else {
                delay(10.seconds * 2.0.pow(index))
            }
        }

        return null
    }

    /**
     * Turns a language choice into an I18n and never returns null, so state always holds a usable
     * set.
     */
    private fun setupLanguage(language: UILanguage, feedLocalization: Source?): I18n {
        return try {
            // The pseudo-language is created directly and reads no .po resources.
            if (language == UILanguage.ABRACADABRA) {
                Abracadabra()
            } else {
                loadTranslations(language.locale, feedLocalization)
            }
        } catch (t: Throwable) {
            // Any error while building the set is logged, and the untranslated fallback is
            // returned instead.
            Logger.error(t, "Locale $language not set: ${t.message}")
            Gettext.fallback
        }
    }

    private companion object {
        /**
         * Resource paths come from the language tag; for example, the tag "fr" reads "po/fr.po"
         * and "po/feed/fr.po". If the main file is missing, the result is the fallback even when a
         * downloaded feed is passed, and that source is left for the caller to close.
         */
        fun loadTranslations(locale: Locale, downloadedFeedPo: Source?): I18n {
            val classloader = I18nManagerImpl::class.java.classLoader
            val mainPoStream =
                classloader.getResourceAsStream("po/${locale.toLanguageTag()}.po")
                    ?: return Gettext.fallback

            val mainPo = mainPoStream.use {
                if (downloadedFeedPo == null) {
                    // No downloaded feed localization: use the built-in one
                    val feedPoStream = classloader.getResourceAsStream("po/feed/${locale.toLanguageTag()}.po")
                    if (feedPoStream != null) {
                        // If Gettext cannot load the main and feed files together, it tries again
                        // with the main file alone.
                        feedPoStream.use { feedPo ->
                            Gettext.load(locale, arrayOf(mainPoStream.source(), feedPo.source()))
                        } ?: Gettext.load(locale, mainPoStream.source())
                    } else {
                        Gettext.load(locale, mainPoStream.source())
                    }
                } else {
                    // Use the downloaded feed localization
                    Gettext.load(locale, arrayOf(mainPoStream.source(), downloadedFeedPo))
                }
            }

            // A null from Gettext.load means nothing usable was parsed, so the fallback is used.
            return mainPo ?: Gettext.fallback
        }
    }

    /**
     * The locale follows whichever set is active now, so it changes when state is swapped.
     */
    override val locale: Locale
        get() = state.value.locale

    /**
     * Returns the text unchanged; no lookup is done in the active set.
     */
    override fun marktr(text: String): String {
        return text
    }

    /**
     * This and every method below forward to the set active at the time of the call, with
     * arguments unchanged.
     */
    override fun tr(text: String): String {
        return state.value.tr(text)
    }

    override fun tr(text: String, vararg args: Pair<String, String>): String {
        return state.value.tr(text, *args)
    }

    override fun trc(context: String, text: String): String {
        return state.value.trc(context, text)
    }

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String {
        return state.value.trc(context, text, *args)
    }

    /**
     * The Int and Long overloads are forwarded as they are; the active set chooses the plural form
     * from n.
     */
    override fun trn(text: String, plural: String, n: Int): String {
        return state.value.trn(text, plural, n)
    }

    override fun trn(
        text: String,
        plural: String,
        n: Int,
        vararg args: Pair<String, String>
    ): String {
        return state.value.trn(text, plural, n, *args)
    }

    override fun trn(text: String, plural: String, n: Long): String {
        return state.value.trn(text, plural, n)
    }

    override fun trn(
        text: String,
        plural: String,
        n: Long,
        vararg args: Pair<String, String>
    ): String {
        return state.value.trn(text, plural, n, *args)
    }

    override fun trnc(context: String, text: String, plural: String, n: Int): String {
        return state.value.trnc(context, text, plural, n)
    }

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Int,
        vararg args: Pair<String, String>
    ): String {
        return state.value.trnc(context, text, plural, n, *args)
    }

    override fun trnc(context: String, text: String, plural: String, n: Long): String {
        return state.value.trnc(context, text, plural, n)
    }

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Long,
        vararg args: Pair<String, String>
    ): String {
        return state.value.trnc(context, text, plural, n, *args)
    }
}
