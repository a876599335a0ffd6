package com.jetbrains.toolbox.common.code

/** A programming language, by its registered name; made by [LanguageManager.registerLanguage]. */
@JvmInline
value class LanguageId(val name: String)
