/*
 * Converts between kotlinx.datetime Instant, java.time and java.util.Date, and formats an Instant
 * by placing it in a time zone first.
 */
package com.jetbrains.toolbox.common.datetime

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toKotlinInstant

val Instant.Companion.EPOCH: Instant
    get() = java.time.Instant.EPOCH.toKotlinInstant()

val Date.asInstant: Instant
    get() = this.toInstant().toKotlinInstant()

fun Instant.toString(formatter: DateTimeFormatter, zoneId: ZoneId = ZoneId.systemDefault()): String {
    return formatter.format(this.toJavaInstant().atZone(zoneId))
}

/**
 * The offset comes from the system default zone, so the same Instant can print differently on
 * different machines.
 */
fun Instant.toISOString(): String = this.toString(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
