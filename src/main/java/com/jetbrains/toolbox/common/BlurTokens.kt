/*
 * Builds a printable command line from the arguments, replacing the value after each enterprise
 * auth token flag with asterisks.
 */
package com.jetbrains.toolbox.common

fun blurTokens(args: Array<String>): String {
    val filtered = args.toMutableList()

    // Find any token args
    val allTokenIndex = filtered.mapIndexedNotNull { index, s ->
        when (s) {
            "--enterprise-auth-token" -> index + 1
            "--enterprise-auth-callback-token" -> index + 1
            else -> null
        }
    }

    // Blur the tokens
    for (idx in allTokenIndex) {
        // A flag given as the last argument has no value, so its index equals the size and is
        // skipped.
        if (idx < filtered.size) {
            filtered[idx] = "*****"
        }
    }

    return filtered.joinToString(separator = " ")
}
