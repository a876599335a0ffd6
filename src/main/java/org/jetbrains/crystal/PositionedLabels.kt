/*
 * right draws a Label with 1.unit of start padding added after the caller's modifier.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

object PositionedLabels {
    @Composable
    fun right(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier
    ) = Label(text, modifier = modifier.padding(start = 1.unit), enabled = enabled)
}
