package org.jetbrains.crystal

import androidx.compose.runtime.compositionLocalOf

/**
 * Reading this without a provider throws instead of silently using a default handler.
 */
val LocalKeyEventHandler = compositionLocalOf<KeyEventHandler> {
    error("No Key event Handler provided")
}
