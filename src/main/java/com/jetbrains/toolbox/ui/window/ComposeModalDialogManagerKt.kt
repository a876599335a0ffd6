@file:JvmName("ComposeModalDialogManagerKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Reading it with no provider above throws IllegalStateException instead of using a default.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> =
    compositionLocalOf<ComposeModalDialogManager> { throw IllegalStateException("No LocalModalDialogManager provided") }
