/*
 * Carries a localizable string across a serialization boundary as one of three cases and rebuilds
 * it on receipt: plain string arguments go to trl, nested DTO arguments are converted recursively
 * and go to trll, and untranslated text goes to notr.
 */
package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed, so the when below must cover every case; the SerialName values name the variants in
 * encoded data.
 */
@Serializable
@SerialName("LocalizableString")
sealed interface LocalizableStringDto {

    @Serializable
    @SerialName("Translate")
    data class Translate(
        val string: String, val args: List<Pair<String, String>>
    ) : LocalizableStringDto

    /**
     * Each nested value is converted itself before the outer trll call, so nesting can go to any
     * depth.
     */
    @Serializable
    @SerialName("TranslateNested")
    data class TranslateNested(
        val string: String, val args: List<Pair<String, LocalizableStringDto>>
    ) : LocalizableStringDto

    @Serializable
    @SerialName("KeepAsIs")
    data class KeepAsIs(
        val string: String
    ) : LocalizableStringDto
}

/**
 * The string that the other side sent, translated here.
 */
fun LocalizableStringDto.toLocalizableString(): LocalizableString = when (this) {
    is LocalizableStringDto.Translate -> trl(string, *args.toTypedArray())
    is LocalizableStringDto.TranslateNested -> trll(string, *args.map { (key, value) -> key to value.toLocalizableString() }.toTypedArray())
    is LocalizableStringDto.KeepAsIs -> notr(string)
}
