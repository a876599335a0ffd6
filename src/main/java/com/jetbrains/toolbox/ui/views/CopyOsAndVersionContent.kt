/*
 * Shows a copy-to-clipboard button for the OS and version string, which is fixed when the instance
 * is built.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton

internal class CopyOsAndVersionContent(private val osAndVersion: String) {
    @Composable
    fun AnimatedVisibilityScope.invoke() {
        // Usable only inside an AnimatedVisibilityScope, since invoke extends it.
        CopyToClipboardButton(
            textToCopy = osAndVersion,
            contentDescription = "Copy Toolbox App version and OS to clipboard"
        )
    }
}
