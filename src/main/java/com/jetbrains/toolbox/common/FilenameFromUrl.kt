/*
 * Takes a URL's last path segment before any query, keeping only ASCII letters, digits, '-' and
 * '.'.
 */
package com.jetbrains.toolbox.common

import kotlin.text.Regex

private val incorrectSymbolsRegex = Regex("[^a-zA-Z0-9\\-.]")

fun filenameFromUrl(url: String): String {
    return incorrectSymbolsRegex.replace(url.substringBefore('?').substringAfterLast('/'), "")
}
