/*
 * Binds an icon block with a nullable String receiver to a fixed description, so it can be invoked
 * with no arguments.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

private class TitleIconLambda(private val icon: @Composable (String?.() -> Unit), private val iconDescription: String) :
    @Composable
() -> Unit {
    @Composable
    override operator fun invoke() = icon(iconDescription)
}
