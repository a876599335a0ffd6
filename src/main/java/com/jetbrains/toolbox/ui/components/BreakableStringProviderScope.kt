/*
 * Exposes the breakable versions of a provider's strings to its content lambda.
 */
package com.jetbrains.toolbox.ui.components

interface BreakableStringProviderScope {
    val breakableStrings: StringValues
}
