/*
 * Interns one LanguageId per lowercased name in a concurrent map, so repeated or differently cased
 * registrations return the same instance.
 */
package com.jetbrains.toolbox.common.code

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LanguageManager {
    private val knownLanguages = ConcurrentHashMap<String, LanguageId>()
    fun registerLanguage(name: String): LanguageId =
        knownLanguages.getOrPut(name.lowercase(Locale.ROOT)) { LanguageId(name) }
}
