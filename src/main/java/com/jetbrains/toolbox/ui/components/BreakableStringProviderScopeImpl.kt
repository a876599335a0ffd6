/*
 * Implements the scope by applying breakable to each string, in order, and wrapping the results in
 * StringValues.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.ui.breakable

internal class BreakableStringProviderScopeImpl(
    vararg strings: String
) : BreakableStringProviderScope {
    override val breakableStrings: StringValues =
        strings.map { str -> str.breakable() }.let { StringValues(it) }
}
