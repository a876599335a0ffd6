/*
 * Wraps an optional callback as a Compose dispose result; a null callback makes disposal do
 * nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(
    private val onDispose: (() -> Unit)?,
) : DisposableEffectResult {

    override fun dispose() {
        onDispose?.invoke()
    }
}
