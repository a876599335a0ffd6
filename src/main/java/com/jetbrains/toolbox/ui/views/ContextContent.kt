/*
 * Renders a context entry as an icon followed by an optional name and path, placing them directly
 * into whatever layout the caller invokes it in.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

internal class ContextContent(
    val icon: @Composable () -> Unit,
    val name: String?,
    val path: String?
) {
    @Composable
    operator fun invoke() {
        icon()

        // A null name or path drops both its text and the spacer before it, so no empty gap is
        // left.
        name?.let { name ->
            Spacer(modifier = Modifier.size(1.unit))
            Text(
                text = name,
            )
        }
        path?.let { path ->
            Spacer(modifier = Modifier.size(1.unit))
            Text(
                text = path,
            )
        }
    }
}
