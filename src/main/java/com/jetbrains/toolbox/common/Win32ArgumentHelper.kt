package com.jetbrains.toolbox.common

object Win32ArgumentHelper {

    /**
     * Matches a run of backslashes directly before a double quote or the end; the lookahead leaves
     * the quote unmatched so the next step still escapes it.
     */
    private val backslashesRegex = Regex("""\\+(?=("|$))""")

    private fun containsCharsToBeQuoted(str: String): Boolean = str.any { it == ' ' || it == '"' || it == '\n' || it == '\t' }

    fun quoteArgument(arg: String): String = when {
        // If the argument is empty, put quotes around it to
        // preserve it as an empty argument.
        arg.isEmpty() -> {
            "\"\""
        }

        // If the argument doesn't contain spaces, tabs, newlines or
        // double quotes, then there's no need for special handling.
        !containsCharsToBeQuoted(arg) -> {
            arg
        }

        // Otherwise, we'll need to use our special argument quoting algorithm.
        else -> {
            // Doubling runs before escaping quotes keeps the added backslashes single. Example: a
            // b\ becomes "a b\\", so the closing quote stays unescaped.
            val escapedArg = arg
                // Backslashes followed by a double quote or by the end of the argument are doubled.
                .replace(backslashesRegex) { it.value.repeat(2) }

                // Every double quote is escaped with a backslash.
                .replace("\"", "\\\"")
            "\"$escapedArg\""
        }
    }
}
