/*
 * Wraps a URL so that localizing it inserts a website language code for the current locale into
 * jetbrains.com and jb.gg links. A locale missing from the map, or any other host, returns the URL
 * unchanged.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n
import java.io.Serializable

public class LocalizableUrl private constructor(public val url: String) : LocalizableStringEx {
    public companion object {
        public fun of(url: String): LocalizableUrl {
            return LocalizableUrl(url)
        }

        private val JbWebsiteLanguages: Map<Serializable, String> = mapOf(
            UILanguage.DE.locale to "de-de",
            UILanguage.ES_ES.locale to "es-es",
            UILanguage.FR.locale to "fr-fr",
            UILanguage.JA.locale to "ja-jp",
            UILanguage.KO.locale to "ko-kr",
            UILanguage.PT_BR.locale to "pt-br",
            UILanguage.RU.locale to "ru-ru",
            UILanguage.ZH_CN.locale to "zh-cn",
        )
    }

    override fun localize(i18n: I18n): String {
        // The lookup uses Locale equality, so a locale must match country and variant exactly: a
        // plain "es" locale misses the es-ES key, and the URL is returned as-is.
        val localizedCode = JbWebsiteLanguages[i18n.locale] ?: return url

        return when {
            url.startsWith("https://www.jetbrains.com/") -> {
                url.replaceFirst("https://www.jetbrains.com/", "https://www.jetbrains.com/$localizedCode/")
            }

            url.startsWith("https://jb.gg/") -> {
                val subUrl = url.removePrefix("https://jb.gg/")
                "https://jb.gg/$localizedCode/$subUrl"
            }

            else -> {
                url
            }
        }
    }
}
