/*
 * Enumerates the selectable UI languages, each with its locale, native title and two flags.
 * kotlinx serialization encodes each constant as its @SerialName string, and toString returns that
 * same string. This keeps one code, such as "es-ES" for ES_ES, both in serialized data and in
 * text. Other code looks languages up by their locale values, so each locale should stay distinct.
 */
package com.jetbrains.toolbox.i18n

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import java.util.Locale

@Serializable
public enum class UILanguage(
    @Transient public val locale: Locale,
    @Transient public val title: String,
    @Transient public val isCommunity: Boolean = false,
    @Transient public val isInternal: Boolean = false
) {
    @SerialName("be")
    BE(Locale("be"), "Беларуская", isCommunity = true),

    @SerialName("bg")
    BG(Locale("bg"), "Български", isCommunity = true),

    @SerialName("cs")
    CS(Locale("cs"), "Čeština", isCommunity = true),

    @SerialName("de")
    DE(Locale.GERMAN, "Deutsch"),

    @SerialName("en")
    EN(Locale.ENGLISH, "English"),

    @SerialName("es-ES")
    ES_ES(Locale("es", "ES"), "Español"),

    @SerialName("fr")
    FR(Locale.FRENCH, "Français"),

    @SerialName("hu")
    HU(Locale("hu"), "Magyar", isCommunity = true),

    @SerialName("it")
    IT(Locale.ITALIAN, "Italiano", isCommunity = true),

    @SerialName("ja")
    JA(Locale.JAPANESE, "日本語"),

    @SerialName("ko")
    KO(Locale.KOREAN, "한국어"),

    @SerialName("nl")
    NL(Locale("nl"), "Nederlands", isCommunity = true),

    @SerialName("pl")
    PL(Locale("pl"), "Polski", isCommunity = true),

    @SerialName("pt-BR")
    PT_BR(Locale("pt", "BR"), "Português do Brasil"),

    @SerialName("ru")
    RU(Locale("ru"), "Русский"),

    /**
     * JSON decoding also accepts "ukr" as an alternative name, while encoding always writes "uk".
     */
    @SerialName("uk")
    @JsonNames("ukr")
    UKR(Locale("uk"), "Українська", isCommunity = true),

    @SerialName("zh-CN")
    ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文"),

    @SerialName("zh-TW")
    ZH_TW(Locale.TRADITIONAL_CHINESE, "繁體中文", isCommunity = true),

    /**
     * Its locale differs from EN only by the variant, so Locale equality keeps the two apart.
     */
    @SerialName("abracadabra")
    ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", isInternal = true);

    override fun toString(): String {
        return this::class.java.getField(this.name).getAnnotation(SerialName::class.java).value
    }
}
