/*
 * Converts the given strings to breakable form and runs content in a scope exposing all of them,
 * passing the first one directly as the lambda argument.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun breakableStringProvider(
    vararg strings: String,
    content: @Composable BreakableStringProviderScope.(breakableString: String) -> Unit
) {
    val scope = remember(strings) {
        BreakableStringProviderScopeImpl(*strings)
    }

    scope.content(scope.breakableStrings.component1())
}
