/*
 * Helpers for Compose UI code: localized relative-time labels, conversions from gateway colors and
 * event generators to Compose, Crystal and usage-statistics types, text helpers that insert soft
 * hyphens or word joiners, literal case-insensitive splitting of text around a substring, and a
 * composable that hands its content a periodically refreshed time. The helpers are independent of
 * each other, except that both `breakable` overloads and `nonBreakable` build their strings
 * through `burgerize`.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.Color
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.i18n.gettext.trn

import java.util.regex.Pattern

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.ThemeColor as CrystalThemeColor

@Composable
fun humanizedRelativeTime(timestamp: Instant): String {
    val i18n = LocalI18n.current
    val now = Clock.System.now()
    val duration = now - timestamp

    // Bounds are checked in ascending order, so the first one the elapsed time falls under wins.
    // For example, 45 days passes no check below 365 days and gives 45 / 30 = 1 month. A future
    // timestamp yields a negative duration, which lands in the first branch.
    return when {
        duration < 1.minutes -> i18n.tr("a few seconds ago")
        duration < 1.hours -> {
            val minutes = duration.inWholeMinutes
            i18n.trn("a minute ago", "{0,number,integer} minutes ago", minutes, minutes)
        }

        duration < 1.days -> {
            val hours = duration.inWholeHours
            i18n.trn("an hour ago", "{0,number,integer} hours ago", hours, hours)
        }

        duration < 7.days -> {
            val days = duration.inWholeDays
            i18n.trn("a day ago", "{0,number,integer} days ago", days, days)
        }

        duration < 30.days -> {
            val weeks = duration.inWholeDays / 7
            i18n.trn("a week ago", "{0,number,integer} weeks ago", weeks, weeks)
        }

        duration < 365.days -> {
            val months = duration.inWholeDays / 30
            i18n.trn("a month ago", "{0,number,integer} months ago", months, months)
        }

        else -> {
            val years = duration.inWholeDays / 365
            i18n.trn("a year ago", "{0,number,integer} years ago", years, years)
        }
    }
}

fun Color.asComposeColor(): androidx.compose.ui.graphics.Color {
    // Prepending FF as the alpha places ARGB in the upper 32 bits of the ULong, the packed sRGB
    // form Compose expects. The alpha is then replaced with `opacity`.
    return androidx.compose.ui.graphics.Color("FF${hex.trimStart('#')}".toULong(16)shl
            32)
        .copy(alpha = opacity)
}

fun ThemeColor.asCrystalThemeColor(): CrystalThemeColor = CrystalThemeColor(light = light.asComposeColor(),
    dark = dark.asComposeColor())

fun String.breakable() = burgerize(this, '\u00AD', null)

fun String.breakable(after: Char) = burgerize(this, '\u00AD', after)

fun String.nonBreakable(vararg nonBreakableGroups: String): String =
    if (nonBreakableGroups.isEmpty()) {
        burgerize(this, '\u2060', null)
    } else {
        var buffer = this
        // Groups are replaced one after another, so each later group is searched in text already
        // changed by the earlier ones.
        nonBreakableGroups.forEach { buffer = buffer.replace(it, it.nonBreakable()) }
        buffer
    }

private fun burgerize(s: String, with: Char, after: Char?): String {
    val containsAfter = after != null && s.contains(after)
    return s.foldIndexed(StringBuilder()) { index, acc, c ->
        if (index == s.lastIndex || (containsAfter && !(after != null && c == after))) {
            acc.append(c)
        } else {
            acc.append(c).append(with)
        }
    }.toString()
}

/**
 * Matches `searchSubstring` literally and ignoring case, returning unmatched and matched pieces in
 * order with the original casing, e.g. "FooBarfoo" and "foo" give ["Foo", "Bar", "foo"].
 */
fun splitTextIncludingSubstrings(text: String, searchSubstring: String): List<String> {
    if (text.isEmpty() || searchSubstring.isEmpty()) {
        return listOf(text)
    }

    val result = mutableListOf<String>()
    var currentPosition = 0

    val regex = Pattern.quote(searchSubstring).toRegex(RegexOption.IGNORE_CASE)

    regex.findAll(text).forEach { matchResult ->
        if (matchResult.range.start > currentPosition) {
            result.add(text.substring(currentPosition, matchResult.range.start))
        }

        result.add(text.substring(matchResult.range))

        // Matches are non-empty here, so the position always advances past each one.
        currentPosition = matchResult.range.endInclusive + 1
    }

    if (currentPosition < text.length) {
        result.add(text.substring(currentPosition))
    }

    return result
}

@Composable
fun Timer(
    updateInterval: Duration,
    clock: Clock = Clock.System,
    content: @Composable (Instant) -> Unit
) {
    // Keying on `updateInterval` and `clock` restarts the loop when either changes. The loop's
    // coroutine is cancelled when `Timer` leaves composition.
    val now by produceState(clock.now(), updateInterval, clock) {
        while (true) {
            delay(updateInterval)
            value = clock.now()
        }
    }

    content(now)
}

/**
 * Exhaustive mapping of each event generator to its usage-statistics counterpart; window focus is
 * reported as window activation.
 */
fun EventGenerator.toFusUIGenerator(): FusEnums.UIGenerator = when (this) {
    EventGenerator.Mouse -> FusEnums.UIGenerator.MOUSE
    EventGenerator.Keyboard -> FusEnums.UIGenerator.KEYBOARD
    EventGenerator.Hotkey -> FusEnums.UIGenerator.HOTKEY
    EventGenerator.UserInput -> FusEnums.UIGenerator.USER_INPUT
    EventGenerator.WindowFocus -> FusEnums.UIGenerator.WINDOW_ACTIVATION
}
