package com.jetbrains.toolbox.common.formatting

import java.util.Locale

private val units = listOf("B", "KB", "MB", "GB", "TB", "PB")

/**
 * A byte count for people, in steps of 1024 with [precision] decimals, e.g. 1536 gives "1.5 KB";
 * plain bytes have no decimals.
 */
fun Long.humanFileSize(precision: Int = 1): String {
    var value = toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$this ${units[0]}" else String.format(Locale.ROOT, "%.${precision}f %s", value, units[unit])
}

/** A memory amount for people, as [humanFileSize] gives it. */
fun Long.humanMemorySize(precision: Int = 1): String = humanFileSize(precision)
